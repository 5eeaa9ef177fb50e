/*
 * Models one survey question of a job: its type, its limits and options read from a server JSON
 * object, and the answer the user is giving. Answers are held as one string, whose format depends
 * on the type. The exception is multi-select, whose choices sit in a per-option flag array and are
 * turned into a string on demand. getAnswer and getJsonAnswer turn that state into the string
 * cached in the local database and the JSON sent out. validateAnswer checks it against the limits
 * and can show toasts, and getAnswerFromCache restores it from the database. The class is
 * Serializable, so an instance can be passed whole between components.
 */
package pl.soldanix.aplikacja.util;

import android.content.Context;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.soldanix.aplikacja.R;

public class QuestionTT implements Serializable {
	
	private static final String DEBUGTAG = "QuestionTT";
    /**
     * Fixed so serialized instances stay compatible; changing it breaks reading instances
     * serialized earlier.
     */
    private static final long serialVersionUID = 66890222L;

	// int
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_YES_NO = 2;
    public static final int TYPE_COUNT = 3;
    public static final int TYPE_PRICE = 4;
    public static final int TYPE_MULTI_SELECT = 5;
    public static final int TYPE_SELECT = 6;
    public static final int TYPE_RANGE_5 = 7;
    public static final int TYPE_RANGE_7 = 8;
    public static final int TYPE_RANGE_10 = 9;
    public static final int TYPE_EAN = 10;
    public static final int TYPE_QR = 11;
    public static final int TYPE_IMAGE = 12;
    public static final int TYPE_PRICE_ADVANCED = 13;
    
    // String
    public static final String ADV_ANS_PRICE = "price";
    public static final String ADV_ANS_DISCOUNT = "discount";
    public static final String ADV_ANS_NOPRICE = "noprice";
    public static final String ADV_ANS_TEXT = "textOpen";
    public static final String ADV_ANS_IMAGE = "image";
     
    private Integer id;
    private Integer type;
    private String name;
    private String hint;
    private String[] options;
    private Integer countMin;
    private Integer countMax;
    private Integer jobId;
    private Double priceMin, priceMax;
    /**
     * Raw answer string: "0"/"1" for yes/no, an option index for select, a JSON object for
     * advanced price and the plain input otherwise. It is set to "" by the first two constructors
     * only, so after the JSON constructor it stays null until an answer is set.
     */
    private String answer;
    /**
     * One flag per option, indexed by option position; null entries mean the option was never
     * touched and count as unchecked.
     */
    private Boolean [] tmpMultiAnswer;
    private String tmpPriceZl ; // setAnswerPrceZl// wartosc z zakresu 0 do wiecej zl
    private String tmpPriceGr ; // setAnswerPrceGr// wartosc z zakresu 0 - 99 gr
    private String advPriceImage;
    private boolean requireNetPrice;
    private boolean requireDiscountPrice;
    private boolean addTextField;
    /**
     * When true, an image question counts as answered without a photo and is sent as "0".
     */
    private boolean noPhoto;
    private boolean photoIsMandatory;
    /**
     * Id of the first entry of "files", or 0 when there is none; getExampleImgCacheFullPath uses 0
     * to mean no example image.
     */
    private int fileId = 0;
    /**
     * Codes accepted for EAN/QR answers, gathered from both "qr" and "ean"; null or empty means
     * any non-empty answer passes.
     */
    private ArrayList <String> ean_qr_validate;
    
    /**
     * Builds a question with an empty answer and no options, limits or job id.
     */
    public QuestionTT(int qId, String qName, int qType){
    	setId(qId);
    	setName(qName);
    	setType(qType);
    	answer = "";
    }
    /**
     * Builds a single-choice question whose answer is the index of the chosen entry in mOptions.
     */
    public QuestionTT(int qId, String qName, String[] mOptions){
    	setId(qId);
    	setName(qName);
    	answer = "";
    	options = mOptions;
    	setType(TYPE_SELECT);
    }
     
    /**
     * Each field is read only when its key is present and not null, so absent keys leave the field
     * at null or false. Any exception, such as a number that does not parse or a missing "type"
     * reaching the switch, is logged and ends reading at that point. Fields set before it keep
     * their values.
     */
    public QuestionTT(JSONObject question, int jobOfQuestionId) {
    	
    	setJobId(jobOfQuestionId);
    	try {
    		if (question.has("id") && question.isNull("id") == false){
    			setId(question.getInt("id"));
        	}
         	if (question.has("type") && question.isNull("type") == false){
         		setType(question.getInt("type"));
        	}
        	if (question.has("question") && question.isNull("question") == false){
         		setName(question.getString("question"));
        	}
        	if (question.has("hint") && question.isNull("hint") == false){
         		setHint(question.getString("hint"));
        	}
        	if (question.has("check_price_min") && question.isNull("check_price_min") == false){
         		// Limits arrive as strings and are parsed, so "12.5" gives 12.5; a non-numeric
         		// value throws and stops the rest of the parsing.
         		setPriceMin(Double.parseDouble(question.getString("check_price_min")));
        	}
        	if (question.has("check_price_max") && question.isNull("check_price_max") == false){
         		setPriceMax(Double.parseDouble(question.getString("check_price_max")));
        	}
        	if (question.has("count_min") && question.isNull("count_min") == false){
         		setCountMin(Integer.parseInt(question.getString("count_min")));
        	}
        	if (question.has("count_max") && question.isNull("count_max") == false){
         		setCountMax(Integer.parseInt(question.getString("count_max")));
        	}
        	// Flag fields come as "1"/"0" strings; only exactly 1 gives true.
        	if (question.has("require_net_price") && question.isNull("require_net_price") == false){
         		setRequireNetPrice(1 == (Integer.parseInt(question.getString("require_net_price")))); 
        	}
        	if (question.has("require_discount_price") && question.isNull("require_discount_price") == false){
         		setRequireDiscountPrice(1 == Integer.parseInt(question.getString("require_discount_price"))); 
        	}
        	if (question.has("add_text_field") && question.isNull("add_text_field") == false){
         		setAddTextField(1 == Integer.parseInt(question.getString("add_text_field"))); 
        	}
        	if (question.has("photo_is_mandatory") && question.isNull("photo_is_mandatory") == false){
         		// Unlike the other flags this one is read with getInt and is reset to false when
         		// absent.
         		setPhotoIsMandatory(1 == question.getInt("photo_is_mandatory")); 
        	}else{
        		setPhotoIsMandatory(false);
        	}
        	
        	// Range questions get default labels when no custom ones are given: range 5 and 7 read
        	// keys range_1 upward and fall back to "1".."5" or "1".."7".
        	switch (getType()) {
    		case TYPE_RANGE_5:
    			options = new String[5];
    			for (int rangeF = 0; rangeF < 5; rangeF++ ){
    				if (question.has("range_"+(rangeF+1)) && question.isNull("range_"+(rangeF+1)) == false)
    					options [rangeF] = question.getString("range_"+(rangeF+1));
    				else
    					options [rangeF] = Integer.toString(rangeF+1);
    			}
    			break;
    		case TYPE_RANGE_7:
    			options = new String[7];
    			for (int rangeF = 0; rangeF < 7; rangeF++ ){
    				if (question.has("range_"+(rangeF+1)) && question.isNull("range_"+(rangeF+1)) == false)
    					options [rangeF] = question.getString("range_"+(rangeF+1));
    				else
    					options [rangeF] = Integer.toString(rangeF+1);
    			}
    			break;
    		case TYPE_RANGE_10:
    			// Range 10 has eleven entries, keys range_0 to range_10, so the scale starts at 0
    			// and defaults are "0".."10".
    			options = new String[11];
    			for (int rangeF = 0; rangeF <= 10; rangeF++ ){
    				if (question.has("range_"+rangeF) && question.isNull("range_"+rangeF) == false)
    					options [rangeF] = question.getString("range_"+rangeF);
    				else
    					options [rangeF] = Integer.toString(rangeF);
    			}
    			break;
    		}
        	
         	// Runs after the range defaults, so a "choice_text" array replaces any range labels
         	// built above.
         	if (question.has("choice_text") && question.isNull("choice_text") == false){
         		 JSONArray j_options = question.getJSONArray("choice_text"); 
            	 options = new String[j_options.length()];
            	
            	 for (int o = 0; o < j_options.length(); o++ )
            		 options [o] = j_options.getString(o);
        	}
         	
         	if  (question.has("files") && question.isNull("files") == false){
         		JSONArray j_files = question.getJSONArray("files"); 
         		
         		// Only the first file's id is kept; an empty array leaves fileId at 0.
         		if (j_files.length() > 0){
         			JSONObject file = j_files.getJSONObject(0);
         			fileId = file.getInt("id");
         		}
          	}
         	// Codes from "qr" and "ean" go into the same list, so a question carrying both accepts
         	// either set; empty strings are skipped.
         	if  (question.has("qr") && question.isNull("qr") == false){
         		 JSONArray j_options = question.getJSONArray("qr"); 
         		 if (ean_qr_validate == null){
         			 ean_qr_validate = new ArrayList<String>();
         		 }
            	
            	 for (int o = 0; o < j_options.length(); o++ ){
            		 if (j_options.getString(o).equals("") == false)
            		 ean_qr_validate.add (j_options.getString(o)); 
            	 }
          	}
         	if  (question.has("ean") && question.isNull("ean") == false){
        		 JSONArray j_options = question.getJSONArray("ean"); 
        		 if (ean_qr_validate == null){
        			 ean_qr_validate = new ArrayList<String>();
        		 }
           	
           	 for (int o = 0; o < j_options.length(); o++ ){
           		if (j_options.getString(o).equals("") == false) 
           			ean_qr_validate.add (j_options.getString(o)); 
           	 }
         	}
         	
		} catch (JSONException e) {
        	LogTT.e(DEBUGTAG, e);
        } catch (Exception e) {
        	LogTT.e(DEBUGTAG, e);
        }
	}
    
    public int getId(){
    	return id;
    }
    
    public String getName(){
    	return name;
    }
    
    /**
     * Multi-select answers are built from the flag array as a comma-separated list of checked
     * indexes, e.g. flags [true, null, true] give "0,2"; no flags give "". Other types return the
     * stored string as is.
     */
    public String getAnswer(){
		String tmpOut = "";
		
		switch (type) {
		case QuestionTT.TYPE_MULTI_SELECT:
			if (tmpMultiAnswer != null){
				for (int i = 0; i < tmpMultiAnswer.length; i++){
					LogTT.d(DEBUGTAG, "getAnswer multi for i: " + i);
					if (tmpMultiAnswer[i] != null && tmpMultiAnswer[i])
						tmpOut += (tmpOut.length() > 0 ? "," : "") + i;
				}
			}	
			break;

		default:
			LogTT.d(DEBUGTAG, "getAnswer qestion:" + getId() + " default : " + answer);
			tmpOut = answer;
		}
		return tmpOut;
    }
    
    /**
     * Wraps the answer in an object with the question id, shaping "answer" by type. Multi-select
     * and select give arrays of indexes, image gives "0"/"1" and advanced price gives a three-item
     * array; all others give the string from getAnswer.
     */
    public JSONObject getJsonAnswer() throws JSONException{
    	JSONObject out = new JSONObject();
    	
		 out.put("id",  this.getId());
		 
		switch (getType()) {
		case QuestionTT.TYPE_MULTI_SELECT:
			JSONArray tmpOut = new JSONArray();
			
			if (tmpMultiAnswer != null){
				for (int i = 0; i < tmpMultiAnswer.length; i++){
					LogTT.d(DEBUGTAG, "getAnswer multi for i: " + i);
					if (tmpMultiAnswer[i] != null && tmpMultiAnswer[i])
						tmpOut.put(i); 
				}
			}
			out.put("answer",  tmpOut);
			break;
		case QuestionTT.TYPE_SELECT:
			JSONArray tmpOutSelect = new JSONArray();
			// The select answer must be an integer string; e.g. "3" becomes [3].
			tmpOutSelect.put(Integer.parseInt(getAnswer())); 

			out.put("answer",  tmpOutSelect);

			break;
		case QuestionTT.TYPE_IMAGE:
			if (noPhoto)
				out.put("answer",  "0");
			else
				out.put("answer",  "1");
			break;
		// The stored JSON becomes [price or null, discount 1 or 0, text or null]; e.g. price
		// "12.50", discount "1", empty text gives ["12.50", 1, null]. The noprice and image keys
		// are not sent here.
		case QuestionTT.TYPE_PRICE_ADVANCED:
			 JSONArray advAnwser = new JSONArray();
			 JSONObject tmpAnwser = new JSONObject(getAnswer());
			 advAnwser.put(tmpAnwser.getString(ADV_ANS_PRICE).length() == 0 ? null: tmpAnwser.getString(ADV_ANS_PRICE) );
			 advAnwser.put( tmpAnwser.getString(ADV_ANS_DISCOUNT).equals("1") ? 1 : 0 );
			 advAnwser.put( tmpAnwser.getString(ADV_ANS_TEXT).equals("") == false ? tmpAnwser.getString(ADV_ANS_TEXT) : null  );
			 out.put("answer",  advAnwser);
			break;
		default:
	        out.put("answer",  getAnswer()); 
		}
    
			
			
		return out;
    }
    
    public void setAnswerPrceZl(String answer){
    	tmpPriceZl = answer;
    }
    
    /**
     * Pads a single character to two, so "5" becomes "05" and "" becomes "0"; longer values are
     * kept unchanged.
     */
    public void setAnswerPrceGr(String answer){
    	if (answer.length() < 2){
    		tmpPriceGr = "0"+answer;
    	}else{
    		tmpPriceGr = answer;
    	}
    	
    }
    
	public String getAnswerPriceZl() {
		return tmpPriceZl;
	}

	public String getAnswerPriceGr() {
		return tmpPriceGr;
	}
    
    /**
     * Creates the flag array on first use, sized to the current options, so options must be set
     * before this is called. number is the option's index in getOptions.
     */
    public void setAnswerMulti(int number, boolean checked){
    	LogTT.v(DEBUGTAG, "setAnswerMulti "+ number);
    	if (tmpMultiAnswer == null || tmpMultiAnswer.length == 0)
    		if (getOptions() != null){
    			tmpMultiAnswer = new Boolean[getOptions().length];
    		}
    	if (checked) {
    		tmpMultiAnswer[number] = true;
    	}else{
    		tmpMultiAnswer[number] = false;
    	}
    }
    
    /**
     * Creates the flag array the same way as setAnswerMulti and turns an untouched entry into
     * false, so it reads unchecked until set.
     */
    public boolean isElementAnswerMultiChecked (int number){
    	if (tmpMultiAnswer == null || tmpMultiAnswer.length == 0)
    		if (getOptions() != null){
    			tmpMultiAnswer = new Boolean[getOptions().length];
    		}
    	if (tmpMultiAnswer[number] == null)
    		tmpMultiAnswer[number] = false;
    	return tmpMultiAnswer[number];
    }
    
    /**
     * Yes/no answers arrive as the option labels from getOptions and are stored as "1" for "tak"
     * and "0" for "nie". Any other value, including null or the blank first option, clears the
     * answer. Other types store the value as given.
     */
    public void setAnswer(String answer){
    	LogTT.d(DEBUGTAG, "question: "+ getId() +" setAnswer: " + answer);
    	
		switch (getType()) {
    		case  QuestionTT.TYPE_YES_NO:
    			if ( answer != null && answer.equals("nie")) {
    				this.answer = "0";
    			} else if (answer != null && answer.equals("tak")) {
    				this.answer = "1";
    			} else {
    				this.answer = "";
    			}
    			break;
    		default:
    			this.answer = answer;
    	}
    }
    
    /**
     * Builds the advanced price answer as JSON with all five keys, so later reads of any key
     * succeed. Commas in the price become dots, e.g. "12,50" becomes "12.50", so
     * Double.parseDouble in validateAnswer accepts it. The image path is copied from advPriceImage
     * as it is at this call.
     */
    public void setAnswer(String price, Boolean isDiscount, String textOpen, Boolean isNoprice){
    	JSONObject jsonAnswer = new JSONObject();
    	try {
    		if (price != null && price.equals("") == false){
				jsonAnswer.put(ADV_ANS_PRICE, price.replace(",", "."));
			}else {
				jsonAnswer.put(ADV_ANS_PRICE, "");
			}
			jsonAnswer.put(ADV_ANS_DISCOUNT, isDiscount ? "1" : "0");
			jsonAnswer.put(ADV_ANS_NOPRICE, isNoprice ? "1" : "0");
			jsonAnswer.put(ADV_ANS_TEXT, 
							textOpen == null ?
							"" : textOpen);
			jsonAnswer.put(ADV_ANS_IMAGE, advPriceImage != null ? advPriceImage : "");	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		answer = jsonAnswer.toString();
    }
    
    /**
     * Stores getAnswer, so multi-select is cached in its "0,2" form; the row is keyed by job id (0
     * when unset) and question id. getAnswerFromCache reads it back in the same form.
     */
    public void saveAnswerToDbCache(Context c){
		// zapisz odp do db
		DatabaseHandler db = new DatabaseHandler(c);
		db.setAnswerValue(getJobId(), getId(), getAnswer());
		db.close();
    }
    
    /**
     * Returns whether the answer is acceptable for its type and, when withToasts is true, shows
     * why not; qNumber is put into each message. Each break inside the nested try blocks ends the
     * switch, so the value set just before it is returned.
     */
    public boolean validateAnswer(Context c, String qNumber, boolean withToasts){
    	
    	boolean validate = false;
    	
    	switch (getType()) {
			case  QuestionTT.TYPE_EAN:
			case  QuestionTT.TYPE_QR:
				if (getAnswer() == null || getAnswer().equals("")) {
					if (withToasts){
						Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
								Toast.LENGTH_LONG).show();
						}
						validate = false;
				} else {
					validate = true;
				
					// The answer must match one of the accepted codes exactly; with no codes
					// listed, any non-empty answer passes.
					if( (getType() == TYPE_EAN || getType() == TYPE_QR) &&  validate == true && ean_qr_validate != null && ean_qr_validate.size() > 0  ){
						if (ean_qr_validate.contains(getAnswer()) == false){
							if (withToasts) {
								Toast.makeText(c, String.format(c.getString(R.string.answer_error_wrong_ean_qr), qNumber),
										Toast.LENGTH_LONG).show();
							}
							validate = false;
						}
					}
				}
				break;
			case QuestionTT.TYPE_YES_NO:
			case  QuestionTT.TYPE_RANGE_5 :
			case  QuestionTT.TYPE_RANGE_7 :
			case  QuestionTT.TYPE_RANGE_10 :
				if (getAnswer() == null || getAnswer().equals("")) {
					if (withToasts) {
						Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
								Toast.LENGTH_SHORT).show();
					}
					validate = false;
				}else{
					validate = true;
				}
			break;
			case  QuestionTT.TYPE_COUNT:
				if (getAnswer() == null || getAnswer().equals("")) {
					if (withToasts) {
						Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
								Toast.LENGTH_LONG).show();
					}
					validate = false;
				} else {
					// The range is checked only when both limits are set; otherwise any non-empty
					// answer passes.
					if (getCountMin() != null && getCountMax() != null){
						validate = true;

						// A non-numeric answer stays -1 and is then judged by the limits, e.g.
						// with countMin 0 it fails as out of limit.
						Integer tmpAnswer = -1;
						try {
							tmpAnswer = Integer.parseInt(getAnswer());
						} catch (Exception e) {}
						if (tmpAnswer < getCountMin() || tmpAnswer > getCountMax()){
							if (withToasts) {
								Toast.makeText(c, String.format(c.getString(R.string.answer_error_out_of_limit), qNumber),
										Toast.LENGTH_LONG).show();
							}
							validate = false;
						}
					}else {
						validate = true;
					}
				}
				break;
			case  QuestionTT.TYPE_IMAGE:
				// No toast is shown for image questions; without the noPhoto flag a non-empty
				// answer is needed.
				if (noPhoto)
					validate = true;
				else {
					if (getAnswer() == null || "".equals(getAnswer()) ) {
						validate = false;
					} else {
						validate = true;
					}	
				}
				break;
				
			case QuestionTT.TYPE_PRICE_ADVANCED:
				if (getAnswer() == null) {
					if (withToasts) {
						Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
								Toast.LENGTH_SHORT).show();
					}
					validate = false;
				} else {
					JSONObject jsonAnswer = null;
					
					try {
						jsonAnswer = new JSONObject(getAnswer());
					} catch (JSONException e) {
						e.printStackTrace();
						validate = false;
						break;
					}
					Double checkPrice = null;
					Boolean noPrice = false;
					
					try {
						// A noprice value other than 0 accepts the answer without a price;
						// otherwise the price must be present and parse as a number. A missing key
						// or bad number gives the wrong-format message.
						if (jsonAnswer.getInt(ADV_ANS_NOPRICE) == 0) {
							if (jsonAnswer.getString(ADV_ANS_PRICE).equals("")) {
								if (withToasts) {
									Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
											Toast.LENGTH_SHORT).show();
								}
								validate = false;
								break;
							}
							checkPrice = Double.parseDouble(jsonAnswer.getString(ADV_ANS_PRICE));
						} else {
							noPrice = true;
						}
					} catch (Exception e) {
						if (withToasts) {
							Toast.makeText(c, String.format(c.getString(R.string.answer_error_wrong_format), qNumber),
									Toast.LENGTH_LONG).show();
						}
						validate = false;
						break;
					}
				
					if (noPrice == true){
						validate = true;
						break;
					}
					
					if (checkPrice == null ) {
						validate = false;
						break;
					} else {
						
						// With either limit unset any parsed price passes.
						if (getPriceMin() == null || getPriceMax() == null) {
							validate = true;
							break;
						}
						
						// An out-of-range price is still accepted when a picture is attached. E.g.
						// limits 5 to 20 and price 25 fail with the missing-picture message, but
						// pass once advPriceImage is set.
						if (checkPrice >= getPriceMin() && checkPrice <= getPriceMax() || advPriceImage != null) {
							validate = true;
						}else {
							validate = false;
							if (withToasts) {
								Toast.makeText(c, String.format(c.getString(R.string.answer_error_missing_picture), qNumber),
										Toast.LENGTH_LONG).show();
							}
						}

					}
				}
				break;
			case QuestionTT.TYPE_PRICE:
				if (getAnswer() == null || getAnswer().equals("")) {
					if (withToasts) {
						Toast.makeText(c, String.format(c.getString(R.string.answer_error_empty), qNumber),
								Toast.LENGTH_SHORT).show();
					}
					validate = false;
				} else {
					
					Double checkPrice = 0.0;
					try {
						
						checkPrice = Double.parseDouble(getAnswer());
						
					} catch (Exception e) {
						if (withToasts) {
							Toast.makeText(c, String.format(c.getString(R.string.answer_error_wrong_format), qNumber),
									Toast.LENGTH_LONG).show();
						}
						validate = false;
						break;
					}
					LogTT.v(DEBUGTAG, "parse answer: ==" + checkPrice.toString() + "==");
					// Each limit is checked on its own, so one may be null; e.g. priceMin 2.0 and
					// answer "1.5" fail as out of limit.
					if (getPriceMin() != null && checkPrice < getPriceMin()) {
						LogTT.v(DEBUGTAG, "getPriceMin: ==" + getPriceMin().toString() + "==");
						
						if (withToasts) {
							Toast.makeText(c, String.format(c.getString(R.string.answer_error_out_of_limit), qNumber),
									Toast.LENGTH_LONG).show();
						}
						validate = false;	
					}
					else if (getPriceMax() != null && checkPrice > getPriceMax()) {
						if (withToasts) {
							Toast.makeText(c, String.format(c.getString(R.string.answer_error_out_of_limit), qNumber),
									Toast.LENGTH_LONG).show();
						}
						LogTT.v(DEBUGTAG, "getPriceMax: ==" + getPriceMax().toString() + "==");
						validate = false;
					}
					else
						validate = true;
				}
				break;
			
			default:
				// Every other type needs only a non-empty answer.
				if (getAnswer() == null || "".equals(getAnswer()) ) {
					validate = false;
				}else {
					validate = true;
				}
				break;
    	}
    return validate;
    }
    
    /**
     * Same emptiness test as the default validation, except that an image question marked noPhoto
     * counts as answered.
     */
    public boolean isAnswer(){
    	boolean anyResult = false;
    	
    	if (type == QuestionTT.TYPE_IMAGE && noPhoto) {
    		anyResult = true;
    	}else if (getAnswer() == null)
    		anyResult = false;
    	else if (getAnswer().equals(""))
    		anyResult = false;
		else
			anyResult = true;
    	
    	return anyResult;
    }
    
    public int getType(){
    	return type;
    }
    
    public void setId (int mId){
    	id = mId;
    }
    
    public void setName(String mName){
    	name = mName;
    }
    
    public void setHint(String mHint){
    	hint = mHint;
    }

    public String getHint(){
    	return hint;
    }
    
    public void setType(int mType){
    	type = mType;
    }
    
    public Integer getCountMin(){
		return countMin;
    }
    
    public void setCountMin(int countMin) {
		this.countMin = countMin;
	}

	public Integer getCountMax() {
		return countMax;
	}
	
	public Integer getFileId() {
		return fileId;
	}
	
	/**
	 * Gives null when the question had no example file.
	 */
	public String getExampleImgCacheFullPath() {
		return getFileId() == 0 ? null : Misc.prepareExampleImgCacheFullPath(getFileId()); 
	}

	public void setCountMax(int countMax) {
		this.countMax = countMax;
	}

	public void setJobId(int jobOfQuestionId) {
		LogTT.d(DEBUGTAG, "setJobId: "+jobOfQuestionId);
		jobId = jobOfQuestionId;
	}

	/**
	 * Returns 0 instead of failing when no job id was set.
	 */
	public int getJobId() {
		if (jobId == null)
			LogTT.d(DEBUGTAG, "getJobId null");
		return jobId == null ? 0:jobId;
	}

	public Double getPriceMin() {
		return priceMin;
	}

	public void setPriceMin(Double priceMin) {
		this.priceMin = priceMin;
	}

	public Double getPriceMax() {
		return priceMax;
	}

	public void setPriceMax(Double priceMax) {
		this.priceMax = priceMax;
	}

	public boolean isRequireNetPrice() {
		return requireNetPrice;
	}

	public void setRequireNetPrice(boolean requireNetPrice) {
		this.requireNetPrice = requireNetPrice;
	}
	
	public boolean isRequireDiscountPrice() {
		return requireDiscountPrice;
	}

	public void setRequireDiscountPrice(boolean requireDiscountPrice) {
		this.requireDiscountPrice = requireDiscountPrice;
	}

	public boolean isAddTextField() {
		return addTextField;
	}

	public void setAddTextField(boolean addTextField) {
		this.addTextField = addTextField;
	}
	public String getAdvPriceImage() {
		return advPriceImage;
	}

	public boolean isNoPhoto() {
		return noPhoto;
	}

	public void setNoPhoto(boolean noPhoto) {
		this.noPhoto = noPhoto;
	}

    /**
     * Stores the path and, when it is non-empty, also writes it under "image" into the answer
     * JSON. This needs the answer to already be JSON; otherwise the error is printed and the
     * answer is left unchanged. A null or empty path leaves the answer's image key as it was.
     */
    public void setAdvPriceImage(String path) {
		this.advPriceImage = path;
    	if (advPriceImage != null && advPriceImage.equals("")== false){
    		try {
				JSONObject tmpAnswer = new JSONObject(answer);
				tmpAnswer.put(ADV_ANS_IMAGE, path);
				answer = tmpAnswer.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
	}

	public String[] getOptions(){
    	// Yes/no questions always use this fixed list, so index 0 is a blank choice and the labels
    	// match those setAnswer maps to "1"/"0".
    	return type == QuestionTT.TYPE_YES_NO ? (new String[]{ "", "tak", "nie"}): options;
    }

	/**
	 * Reads the cached answer for this job and question and, when it is non-empty, loads it back
	 * into this object in the form each type expects. It returns the raw cached string either way.
	 */
	public String getAnswerFromCache(Context c){
    	// odczytaj odp z db
		DatabaseHandler db = new DatabaseHandler(c);
		String returnString = new String( db.getAnswerValue(getJobId(), getId(), "") );
		db.close();
		
		LogTT.d(DEBUGTAG, "getAnswerFromCache job:"+getJobId()+ " qest: "+ getId() + " answer: ->" +returnString+"<-");
    	
    	if (returnString != null && ! returnString.equals("")){
    	
    	switch (getType()) {
		case QuestionTT.TYPE_MULTI_SELECT:
			// Each index is re-checked through setAnswerMulti, so options must already be set;
			// "0,2" checks options 0 and 2.
			String [] checkedIndexes = returnString.split("\\,");
			for (String s : checkedIndexes){
				if (s.length() > 0)
					setAnswerMulti(Integer.parseInt(s), true);
			}
			break;
		case QuestionTT.TYPE_PRICE_ADVANCED:
			try {
				JSONObject answeradv = new JSONObject(returnString); 
				// The answer is restored first and then the image is reapplied, which writes it
				// into the answer again. The "" saved for no picture comes back as null. A missing
				// "image" key throws after the answer is already set.
				setAnswer(answeradv.toString());
				setAdvPriceImage(answeradv.getString(ADV_ANS_IMAGE).equals("") ? null : answeradv.getString(ADV_ANS_IMAGE));
			} catch (Exception e) {
				e.printStackTrace();
			} 
			break;
		case QuestionTT.TYPE_YES_NO:
			// Cached as "0"/"1" already; setAnswer takes the option labels.
			answer = returnString;
			break;
		default:
			// Other types pass the cached string straight to setAnswer, which stores it as is.
			setAnswer(returnString);
		}

    	}
		return returnString;
    }

	public boolean isPhotoIsMandatory() {
		return photoIsMandatory;
	}

	public void setPhotoIsMandatory(boolean photoIsMandatory) {
		this.photoIsMandatory = photoIsMandatory;
	}


}
