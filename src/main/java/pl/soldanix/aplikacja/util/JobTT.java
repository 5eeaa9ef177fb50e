/*
 * Holds one job or task shown to an agent, built either from a few explicit values or from a
 * server JSON object whose optional keys are read one by one. The JSON constructor fills fields,
 * parses date strings into Joda DateTime values, keeps the start date and hour only while they lie
 * ahead, and builds a QuestionTT list tagged with the job id. Getters turn the stored state into
 * display values: relative time left, an HTML location line, a distance text, a map position and
 * availability flags.
 */
package pl.soldanix.aplikacja.util;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobTT  implements Serializable {
	private static final long serialVersionUID = 812347112;

    public static final int TASK_TYPE_ALL = 0;
    public static final int TASK_TYPE_WITH_LOCATION = 1;
    public static final int TASK_TYPE_WITHOUT_LOCATION = 2;
    /**
     * agentJobStatus codes; isMyBooking compares against STATUS_RESERVED, and 0 is used when the
     * JSON gives no status.
     */
    public static final int STATUS_RESERVED = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_ACCEPTED = 3;
    public static final int STATUS_REJECTED = 5;
    /**
     * Patterns for the date_start and hour_start strings; end and timeout timestamps use
     * yyyy-MM-dd HH:mm in dateFromString.
     */
    public static final String HOUR_FORMAT = "HH:mm";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

	private int agentJobStatus = 0;
    /**
     * Read from location_job_available; isAvaiable and isLocationJobAvailable treat only 1 as
     * available, while any positive value sets isMoreInfo.
     */
    private int locationJobAvailable = 0;
    private int agentTaskId = 0;
	private int id;
    private double cash = 0;
    private double distance = 0;
    private String name;
    /**
     * Boxed so a missing coordinate stays null; getLatLng returns null unless both are set.
     */
    private Double lat;
    private Double longi;
    /**
     * Integer id read from job_photo_url; null or 0 means there is no example image.
     */
    private Integer exampleImageId;
    private String instructions;
    private String agentName;
    private boolean  isMoreInfo;
    private String moreInfo;
    private DateTime dateEnd;
    private DateTime jobReservationTimeout;
    private int type;

    /**
     * The JSON constructor keeps these only while they lie ahead of the current moment and sets
     * them to null otherwise.
     */
    private DateTime dateStart;
    private DateTime timeStart;

    private int points; //ile punktów agent dostaje za zrobienie zlecenia
    private boolean isPicture; //czy zlecenie dotyczy zdjęcia
    private boolean isQrCode; //czy zlecenie dotyczy kodu QR

    /**
     * Public and mutable; the JSON constructor appends one QuestionTT per element of questions.
     */
    public ArrayList<QuestionTT> questionsList = new ArrayList<>();
    public JobTT(int id, String name){
        setId(id);
        setName(name);
    }
    /**
     * cash arrives as an int and is widened into the double field.
     */
    public JobTT(int id, String name, String moreInfo, int points, int cash, boolean isPicture, boolean isQrCode, boolean isMoreInfo){
        setId(id);
        setName(name);
        this.points = points;
        this.cash = cash;
        this.isPicture = isPicture;
        this.isQrCode = isQrCode;
        this.isMoreInfo = isMoreInfo;
        this.moreInfo = moreInfo;
    }
    /**
     * Same as the constructor above except that moreInfo stays null.
     */
    public JobTT(int id, String name, int points, int cash, boolean isPicture, boolean isQrCode, boolean isMoreInfo){
        setId(id);
        setName(name);
        this.points = points;
        this.cash = cash;
        this.isPicture = isPicture;
        this.isQrCode = isQrCode;
        this.isMoreInfo = isMoreInfo;
    }
    /**
     * Every key is optional: a field changes only when its key is present and not JSON null,
     * otherwise it keeps its initial value. Where two keys feed one field the later check wins,
     * e.g. job_location_name replaces place_name in name and place_lat replaces job_gps_lat.
     */
    public JobTT(JSONObject data){
        try {
            if (data.has("agent_task_place_id") && !data.isNull("agent_task_place_id")) {
                setId(data.getInt("agent_task_place_id"));
            }
            if (data.has("job_id") && !data.isNull("job_id")) {
                setJobId(data.getInt("job_id"));
            }
            if (data.has("place_name") && !data.isNull("place_name")) {
                setName(data.getString("place_name"));
            }
            if (data.has("job_location_name") && !data.isNull("job_location_name")) {
                setName(data.getString("job_location_name"));
            }
            if (data.has("agent_name") && !data.isNull("agent_name")) {
                agentName = data.getString("agent_name");
            }
            if (data.has("agent_task_id") && !data.isNull("agent_task_id")) {
                agentTaskId = data.getInt("agent_task_id");
            }
            // When both keys are present, job_name overwrites agent_name in agentName.
            if (data.has("job_name") && !data.isNull("job_name")) {
                agentName = data.getString("job_name");
            }
            if (data.has("job_photo_url") && !data.isNull("job_photo_url")) {
                // getInt also accepts a numeric string, but other text throws JSONException, which
                // ends parsing of all later keys.
                exampleImageId = data.getInt("job_photo_url");
                LogTT.v("JobTT", "job_photo_url: " + exampleImageId);
            }
            if (data.has("instructions") && !data.isNull("instructions")) {
                instructions = data.getString("instructions");
            }
            if (data.has("job_location_address") && !data.isNull("job_location_address")) {
                locationAddress = data.getString("job_location_address");
            }
            if (data.has("job_location_city") && !data.isNull("job_location_city")) {
                locationCity = data.getString("job_location_city");
            }
            if (data.has("job_points") && !data.isNull("job_points")) {
                points = data.getInt("job_points");
            }
            if (data.has("job_prize") && !data.isNull("job_prize")) {
                cash = data.getDouble("job_prize");
            }
            if (data.has("distance") && !data.isNull("distance")) {
                distance = data.getDouble("distance");
            }
            if (data.has("location_job_available") && !data.isNull("location_job_available")) {
                locationJobAvailable = data.getInt("location_job_available");
                // Any positive value sets the more-info flag, even though only 1 counts as
                // available.
                if (locationJobAvailable > 0) {
                    isMoreInfo = true;
                }
            }
            if (data.has("job_gps_lat") && !data.isNull("job_gps_lat")) {
                lat = data.getDouble("job_gps_lat");
            }
            if (data.has("job_gps_lon") && !data.isNull("job_gps_lon")) {
                longi = data.getDouble("job_gps_lon");
            }
            if (data.has("place_lat") && !data.isNull("place_lat")) {
                lat = data.getDouble("place_lat");
            }
            if (data.has("place_lon") && !data.isNull("place_lon")) {
                longi = data.getDouble("place_lon");
            }
            if (data.has("job_end_date_time") && !data.isNull("job_end_date_time")) {
                // task_end_date_time, checked next, overrides this; text not matching yyyy-MM-dd
                // HH:mm throws Joda's IllegalArgumentException, which the JSONException catch does
                // not handle.
                dateEnd = dateFromString(data.getString("job_end_date_time"));
            }
            if (data.has("task_end_date_time") && !data.isNull("task_end_date_time")) {
                dateEnd = dateFromString(data.getString("task_end_date_time"));
            }
            if (data.has("job_reservation_timeout") && !data.isNull("job_reservation_timeout")) {
                jobReservationTimeout = dateFromString(data.getString("job_reservation_timeout"));
            }
            if (data.has("use_question_list") && !data.isNull("use_question_list")) {
                // Only the string "1" means true; getString also turns a numeric 1 into "1".
                setUseQuestionList(data.getString("use_question_list").equals("1"));
            }
            if (data.has("show_prices_in_am") && !data.isNull("show_prices_in_am")) {
                setShowPricesInAm(data.getString("show_prices_in_am").equals("1"));
            }
            if (data.has("task_question_types") && !data.isNull("task_question_types")) {
                JSONArray taskQuestionTypes = data.getJSONArray("task_question_types");
                for (int i = 0; i < taskQuestionTypes.length(); i++) {
                    // Only the EAN, QR and image codes set flags. Other codes are ignored, and flags are
                    // never cleared.
                    switch (taskQuestionTypes.getInt(i))
                    {
                        case QuestionTT.TYPE_EAN: isQrCode = true; break;
                        case QuestionTT.TYPE_QR: isQrCode = true; break;
                        case QuestionTT.TYPE_IMAGE: isPicture = true;  break;
                    }
                }
            }
            if (data.has("task_type") && !data.isNull("task_type")) {
                type = data.getInt("task_type");
            }
            // Reset to 0 when missing, which makes isMyBooking false.
            if (data.has("agent_job_status") && !data.isNull("agent_job_status")) {
                agentJobStatus = data.getInt("agent_job_status");
            } else {
                agentJobStatus = 0;
            }
            // isToday also gates the hour_start check below, so it is set before dateStart may be
            // cleared.
            boolean isToday = false;
            DateTime now = new DateTime();
            if (data.has("date_start") && !data.isNull("date_start")) {
                String tmp = data.getString("date_start");
                if (tmp != null && !"".equals(tmp)) {
                    DateTimeFormatter formatDateTime = DateTimeFormat.forPattern(DATE_FORMAT);
                    dateStart = formatDateTime.parseDateTime(tmp);
                    // Both sides are cut to midnight so only the calendar day is compared: a start
                    // date of tomorrow is kept, while today or an earlier day sets dateStart to
                    // null.
                    isToday = now.withTime(0, 0, 0, 0).isEqual(dateStart.withTime(0, 0, 0, 0));
                    if (!now.withTime(0, 0, 0, 0).isBefore(dateStart.withTime(0, 0, 0, 0)) || isToday) // data startu juz minela lub jest dzisiaj
                        dateStart = null;
                }
            }
            // Only reached for a job starting today, because then dateStart has just been cleared
            // and isToday is true.
            if (dateStart == null &&  isToday && data.has("hour_start") && !data.isNull("hour_start")) {
                String tmp = data.getString("hour_start");
                if(tmp != null && !"".equals(tmp)) {
                    DateTimeFormatter formatDateTime = DateTimeFormat.forPattern(HOUR_FORMAT);
                    // HH:mm parses onto Joda's default date, so both values are moved to the same
                    // date before their times of day are compared.
                    timeStart = formatDateTime.parseDateTime(tmp);
                    // Keeps the hour only if it is still ahead: with the clock at 14:30,
                    // hour_start 15:00 is kept and 09:00 is cleared.
                    if (!now.withDate(0, 1, 1).isBefore(timeStart.withDate(0, 1, 1))) {
                        timeStart = null;
                    }
                }
            }
            if (data.has("questions") && !data.isNull("questions")) {
                JSONArray tmpQs = data.getJSONArray("questions");

                for (int x = 0; x < tmpQs.length(); x++) {
                    // Each element is cast to JSONObject, so an element of another type throws
                    // ClassCastException rather than JSONException.
                    questionsList.add(new QuestionTT((JSONObject) tmpQs.get(x), getJobId()));
                }

            }
        }catch(JSONException exception){
            // A JSON type error stops parsing at the failing key and leaves every later field at
            // its initial value.
            LogTT.e("JobTT", exception);
        }
        // Runs even after a caught JSONException, stamping every question parsed so far with the
        // job id.
        for (int x = 0; x < questionsList.size(); x++) {
            questionsList.get(x).setJobId(getJobId());
        }
    }

    /**
     * Throws IllegalArgumentException for text not in this pattern; the result is in the default
     * time zone.
     */
    private DateTime dateFromString(String string){
        DateTimeFormatter formatDateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

        return formatDateTime.parseDateTime(string);
    }
    public Integer getId() { return id; }
    public int getType() { return type; }
    public int getAgentTaskId() { return agentTaskId; }
    public String getAgentName() {
        return agentName;
    }

    /**
     * Formats the time from now until date in Polish units, choosing the formatter by the first
     * positive field from years down to days. A null date gives a single space, and any year count
     * gives the fixed text ponad rok. PeriodType.standard splits the gap into years, months,
     * weeks, days, hours and minutes, so 10 days becomes 1 week 3 days and the weeks branch prints
     * 1tyg.
     */
    private String prepareDateTimeString(DateTime date){
        PeriodFormatter formatter;
        Period period;
        String pOut;
        if(date == null) {
            pOut = " ";
        } else {
            DateTime now = new DateTime();
            period = new Period(now, date, PeriodType.standard());
            if (period.getYears() > 0) {
                pOut = "ponad rok";
            } else {
                if (period.getMonths() > 0) {
                    formatter = new PeriodFormatterBuilder()
                            .appendMonths().appendSuffix("mies.").printZeroNever()
                            .toFormatter();
                } else {
                    if (period.getWeeks() > 0) {
                        formatter = new PeriodFormatterBuilder()
                                .appendWeeks().appendSuffix("tyg.").printZeroNever()
                                .toFormatter();
                    } else {
                        if (period.getDays() > 0) {
                            // Prints days and hours, e.g. 2 days 5 hours; printZeroNever drops a
                            // field whose value is zero.
                            formatter = new PeriodFormatterBuilder()
                                    .appendDays().appendSuffix("d").appendPrefix(" ")
                                    .appendHours().appendSuffix("h").appendPrefix(" ")
                                    .printZeroNever()
                                    .toFormatter();
                        } else {
                            // Reached when no month, week or day is positive; prints hours and
                            // minutes.
                            formatter = new PeriodFormatterBuilder()
                                    .appendHours().appendSuffix("h").appendPrefix(" ")
                                    .appendMinutes().appendSuffix("m").appendPrefix(" ")
                                    .printZeroNever()
                                    .toFormatter();

                        }

                    }
                }
                // Each formatter prints only its own fields, so 2 months 3 weeks shows just the
                // months.
                pOut = formatter.print(period);
            }
        }
        return pOut;
    }
    public String getTimeToEnd(){
        return prepareDateTimeString(dateEnd);
    }
    /**
     * Returns the same text as getTimeToEnd.
     */
    public String getTimeToEndOneLine(){
        return getTimeToEnd();
    }
    /**
     * Relative time until the reservation timeout, in the same format as getTimeToEnd.
     */
    public String getTimeToExecOneLine(){
        return prepareDateTimeString(jobReservationTimeout);
    }
    /**
     * Available means not reserved by this agent and locationJobAvailable exactly 1.
     */
    public boolean isAvaiable() {return !isMyBooking() && locationJobAvailable == 1; }
    public boolean isLocationJobAvailable() {return  locationJobAvailable == 1; }
    public boolean isMyBooking(){ return agentJobStatus == STATUS_RESERVED;}
    public LatLng getLatLng(){
        if(lat  != null && longi != null){
            return  new LatLng(lat, longi);
        } else
            return null;
    }
    public Integer getExampleImg() {
    	return exampleImageId;
    }
    public String getExampleImgCacheFullPath() {
        // 0 is treated like null, meaning no example image to cache.
        if(getExampleImg() == null || getExampleImg() == 0) {
            return null;
        } else
            return Misc.prepareExampleImgCacheFullPath(getExampleImg());
    }
    public String getInstructions() {
        return instructions == null? "" : instructions;
    }
	private String locationAddress;
	public String getLocationAdres() {
		return locationAddress == null? "" : locationAddress;
	}
    private String locationCity;
    public String getLocationCity() {
        return locationCity == null? "" : locationCity;
    }
    /**
     * With an empty address this returns the name field itself, which can be null unlike getName;
     * otherwise it gives the bold address and city followed by the name.
     */
    public String getLocationStringHtml() {
        String str;
        if (getLocationAdres().length() == 0)
            str = name;
        else
            str=String.format("<b>%s, %s</b>, %s",getLocationAdres(),getLocationCity(),name);
        return str;
    }
    public int getPoints() {return  points;}
    public double getCash() {return  cash;}
    public String getName() {
        return name == null? "" : name;
    }
    public boolean isPicture() {return  isPicture;}
    public boolean isQrCode() {return  isQrCode;}
    public String getMoreInfo() {  return moreInfo;}
    /**
     * With Locale.ENGLISH and grouping, 1234.5 prints as 1,234.50 km.
     */
    public String getDistance() {return String.format(Locale.ENGLISH,"%,.2f km",distance);}//stały format liczby niezależnie od ustawień urządzenia

    public void setId(int id) {
        this.id = id;
    }
    /**
     * jobId comes from job_id and is separate from id, which the JSON constructor fills from
     * agent_task_place_id.
     */
    public void setJobId (int id) {this.jobId = id;}
    public Integer getJobId () {return this.jobId;}
    private int jobId;
    public void setName(String name) {
        this.name = name;
    }

    public int getAgentJobStatus() {
        return agentJobStatus;
    }

    public boolean getIsMoreInfo() {
        return isMoreInfo;
    }

    public boolean isUseQuestionList() {
        return useQuestionList;
    }

    public void setUseQuestionList(boolean useQuestionList) {
        this.useQuestionList = useQuestionList;
    }

    private boolean useQuestionList;

    public boolean isShowPricesInAm() {
        return showPricesInAm;
    }

    public void setShowPricesInAm(boolean showPricesInAm) {
        this.showPricesInAm = showPricesInAm;
    }

    private boolean showPricesInAm;

    public DateTime getDateStart() {
        return dateStart;
    }

    public void setDateStart(DateTime dateStart) {
        this.dateStart = dateStart;
    }

    public DateTime getTimeStart() {
        return timeStart;
    }

    public void setTimeStart(DateTime timeStart) {
        this.timeStart = timeStart;
    }
}
