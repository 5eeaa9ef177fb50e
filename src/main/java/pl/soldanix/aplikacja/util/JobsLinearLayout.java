package pl.soldanix.aplikacja.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import pl.soldanix.aplikacja.R;

/**
 * Root of the jobs screen. It inflates activity_jobs into itself and toggles the header controls
 * on each measure pass.
 */
public class JobsLinearLayout extends LinearLayout{

    private LinearLayout mainLayout;
    private RelativeLayout headerLayout;
    private SeekBar seekBar;
    private TextView currentTask;
    private ImageButton backButton;

    public JobsLinearLayout(Context context) {
        super(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mainLayout = (LinearLayout) li.inflate(R.layout.activity_jobs, this);
        headerLayout  = (RelativeLayout) mainLayout.findViewById(R.id.header_layout);
        seekBar = (SeekBar) mainLayout.findViewById(R.id.seekBar);
        currentTask = (TextView) mainLayout.findViewById(R.id.currentTask);
        backButton= (ImageButton) mainLayout.findViewById(R.id.bttn_back_screen);
    }
    // Hide the header controls when the available height shrinks (e.g. soft keyboard shown)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        // The current height is compared with the height about to be offered. Any shrink hides the
        // header, seek bar, task label and back button, growing back shows them again, and an
        // unchanged height leaves them as they are.
        int actualHeight = getHeight();
        if (actualHeight > proposedheight) {
            headerLayout.setVisibility(GONE);
            seekBar.setVisibility(GONE);
            currentTask.setVisibility(GONE);
            backButton.setVisibility(GONE);
        } else if (actualHeight < proposedheight) {
            headerLayout.setVisibility(VISIBLE);
            seekBar.setVisibility(VISIBLE);
            currentTask.setVisibility(VISIBLE);
            backButton.setVisibility(VISIBLE);
        }
        // Visibility is set before measuring so that this same pass already lays out without the
        // hidden views.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
