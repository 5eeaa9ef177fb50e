package pl.soldanix.aplikacja.util;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads an image file off the UI thread and shows a small version of it in the given ImageView.
 * params[0] must be the file path; calling with no parameters throws.
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private boolean saveNew;

    public BitmapWorkerTask(ImageView imageView, boolean saveNew) {

        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.saveNew = saveNew;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        // The 1200x1200 copy is saved before the 200x200 thumbnail is decoded, so the saved file
        // is finished by the time the view shows it.
        if(saveNew) {
            ImageTool.saveNewPhoto(params[0], ImageTool.decodeResaizedFile(params[0], 1200, 1200));
        }
        return ImageTool.decodeResaizedFile(params[0], 200, 200);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        final ImageView imageView = imageViewReference.get();
        // The view may have been collected while decoding ran. A null bitmap still clears the
        // image and makes the view visible.
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
