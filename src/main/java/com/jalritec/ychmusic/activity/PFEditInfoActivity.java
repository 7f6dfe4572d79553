/*
 * Shows a five-row editor for a user profile (photo album, gender, birthday, description and tags)
 * and sends the edits to the server. The profile bean arrives in the launching Intent, and every
 * picker or returned result changes that bean in place and then calls notifyDataSetChanged to
 * redraw the rows. Saving first uploads each attachment whose id is not numeric through the qiniu
 * UploadManager and swaps the local path for the returned id. It then posts the profile as JSON
 * under the tag "loadRequestTag". onCreate must set isSelf and call initViews, which builds the
 * shared photoLayout, before initEvents creates the adapter that returns that layout as row 0.
 */
package com.jalritec.ychmusic.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.api.PFInterface;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PhotoCell;
import com.jalritec.emoji.EmojiTextView;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.qiniu.Conf;
import com.jalritec.robospice.RoboSpiceInstance;
import com.jalritec.robospice.RoboSpiceInterface;
import com.jalritec.robospice.RoboSpiceManager;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;
import com.niceapp.lib.tagview.widget.TagListView;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the header listener, the list row click listener and the RoboSpice callback, so all
 * three kinds of event come back into this one activity.
 */
public class PFEditInfoActivity extends BaseActivity implements PFHeader.PFHeaderListener,
        AdapterView.OnItemClickListener, RoboSpiceInterface {

    /**
     * Intent extra keys. createActivity writes them and onCreate reads them back.
     */
    public static final String INTENT_PARAM_USERID = "userId";
    public static final String INTENT_PARAM_USERNAME = "nickname";
    public static final String INTENT_PARAM_USEDATA = "data";
    private static final String TAG = PFEditInfoActivity.class.getSimpleName();
    /**
     * Request codes for the description and tags editors; they must stay distinct from
     * REQUEST_CAMERA (0) and SELECT_FILE (1), which onActivityResult compares against as well.
     */
    private static final int REQUEST_ABOUT = 200;
    private static final int REQUEST_TAGS = 300;
    private PFHeader mHeaderLayout;
    private PullToRefreshListView mListView;
    private InfoAdapter mAdapter;

    private int userId;
    private String userName;
	/**
	 * Profile being edited; stays null unless the Intent carried the userId extra. The pickers and
	 * result handlers change it in place, saveProfile serialises it, and a "freshRequestTag"
	 * response replaces it.
	 */
	private PersonalInfoActivity.Bean data;
	private ArrayList<FlowerBean> gifts;

    /**
     * Packs the user id, nickname and profile bean under the INTENT_PARAM keys; onCreate reads the
     * bean back with getParcelableExtra.
     */
    static Intent createActivity(Context context, int userId, String nickname, PersonalInfoActivity.Bean data) {
        Intent intent = new Intent();
        intent.setClass(context, PFEditInfoActivity.class);
        intent.putExtra(INTENT_PARAM_USERID, userId);
        intent.putExtra(INTENT_PARAM_USERNAME, nickname);
        intent.putExtra(INTENT_PARAM_USEDATA, data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Fixed file the camera writes to through EXTRA_OUTPUT; onCaptureImageResult compresses
        // from this same Uri, so each capture overwrites the previous one.
        imageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "image.jpg"));
        if (intent.hasExtra(INTENT_PARAM_USERID)) {
            // A missing id falls back to 0, and isSelf is then derived from that value.
            this.userId = intent.getIntExtra(INTENT_PARAM_USERID, 0);
            this.userName = intent.getStringExtra(INTENT_PARAM_USERNAME);
            this.data = (PersonalInfoActivity.Bean) intent.getParcelableExtra(INTENT_PARAM_USEDATA);
        }
        // Must be set before initViews, which decides from it whether the save button is shown.
        isSelf = userId == AccountInfoManager.sharedManager().loginUserId();

        setContentView(R.layout.activity_personalcenter);

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mHeaderLayout = (PFHeader) findViewById(R.id.chatlist_header);

        if (isSelf) {
            // Only the owner gets a save button; hiding it for others means onRightClicked, and so
            // uploadPhoto, cannot be triggered.
            mHeaderLayout.getmRightBtn().setText("保存");
        } else {
            mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
        }
        mHeaderLayout.setDefaultTitle("修改资料", "");
        mHeaderLayout.setListener(this);
        mListView = (PullToRefreshListView) findViewById(R.id.chatlist_listview);
        // Built once and handed back by getView as the row 0 view on every call; it starts at half
        // the screen width in height, e.g. 540 px on a 1080 px wide display.
        photoLayout = new LinearLayout(this);
        int albumH = getWindowManager().getDefaultDisplay().getWidth() / 2 ;
        photoLayout.setLayoutParams(new AbsListView.LayoutParams(-1, albumH));
        photoLayout.setPadding((int) getResources().getDimension(R.dimen.dp_8), 0,
                (int) getResources().getDimension(R.dimen.dp_8), 0);
        PhotoCell cell = new PhotoCell(this);
        photoLayout.addView(cell);
        cell.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // The holder is set as the tag so getView sees a non-null tag and does not try to inflate
        // a new photo row; it also supplies the delete and add listeners wired below.
        PhotoItemHolder photoItemHolder = new PhotoItemHolder();
        photoLayout.setTag(photoItemHolder);
        cell.setMode(PhotoCell.Mode.Edit);
        photoCell = cell;
        cell.setOnItemClickListener(photoItemHolder.itemClickListener);
        cell.setOnClickListener(photoItemHolder.clickListener);
    }

    @Override
    protected void initEvents() {
        mAdapter = new InfoAdapter();
        mListView.setAdapter(mAdapter);
        mListView.getRefreshableView().setOnItemClickListener(this);

        // Pull-to-refresh is turned off, so the widget behaves as a plain list.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Lets focusable children inside the selected row take focus, and gives focus back to the
        // list when nothing is selected.
        mListView.getRefreshableView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                mListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                view.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mListView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            }
        });
        Log.i(TAG, "initEvents");
    }

    /**
     * Stays 0 (RESULT_CANCELED) until a save succeeds, when onRequestSuccess sets RESULT_OK;
     * onLeftClicked returns this value.
     */
    int resultcode = 0;

	@Override
	public void onLeftClicked() {
		// After a successful save the screen closes without asking; otherwise the user must
		// confirm discarding the edits.
		if(resultcode == RESULT_OK){
			setResult(resultcode);
			supportFinishAfterTransition();
		}
		else{
	        showAlertDialog("提示", "确定要放弃吗？", new OnEnsureListener() {
	
	            @Override
	            public void ensure(boolean sure) {
	                if (sure) {
	                	setResult(resultcode);
	                    supportFinishAfterTransition();
	                }
	            }
	        });
		}
	}
    @Override
    public void onBackPressed() {
    	// Back first pops any fragment on the support back stack; only when nothing was popped
    	// does it act like the left header button.
    	if(!getSupportFragmentManager().popBackStackImmediate())
    		onLeftClicked();
    }
	@Override
	public void onRightClicked() {
		// Saving starts with the photo uploads; saveProfile runs only after they finish, or at
		// once when there are no local photos.
		uploadPhoto();
	}

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        Intent intent;
        // Clicked positions are treated as one past the adapter row, so a tap on the gender row
        // (adapter row 1) arrives as 2. Row 0, the photo cell, handles its own clicks and falls to
        // default.
        switch (position - 1) {
            case 1:
            	selectGender();
                break;
            case 2:
            	selectBirthday();
                break;
            case 3:
	            intent = new Intent(this, TextInputActivity.class);
	            // Sends the current text under "value"; onAboutWithIntent reads the edited text
	            // back under the same key.
	            intent.putExtra("value", data.description);
	            startActivityForResult(intent, REQUEST_ABOUT);
	            break;
            case 4:
                Intent tagIntent = new Intent(this, InputTagsActivity.class);
                tagIntent.putExtra("value", data.tags);
                startActivityForResult(tagIntent, REQUEST_TAGS);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(RoboSpiceInstance request, String msg, String header) {

        Log.i(TAG, msg);
        try {
            JSONObject object = new JSONObject(msg);
            // A response without errorCode yields 0 from optInt and is treated as success.
            int errorCode = object.optInt("errorCode");
            if (errorCode == 0) {
                // The request tag picks the branch: "freshRequestTag" replaces the bean from the
                // "user" object, while "loadRequestTag" is the save started by saveProfile.
                if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
                    Gson gson = new Gson();
                    if (!object.isNull("user")) {
                        PersonalInfoActivity.Bean list = gson.fromJson(object.optJSONObject("user").toString(),
                                new TypeToken<PersonalInfoActivity.Bean>() {
                        }.getType());

                        this.data = list;
                    }
                } else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                    dismissLoadingDialog();
                    // Marks the save as done so leaving the screen returns RESULT_OK without the
                    // discard dialog.
                    resultcode = RESULT_OK;
                    this.showCustomToast("保存成功");
                    AccountInfoManager.sharedManager().reloadUserProfile();
                }
            } else {
                Log.i(TAG, "errorDetail");
                if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
                    dismissLoadingDialog();
                	this.showCustomToast("保存失败\n错误代码:" + errorCode);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs for every tag, and also after a JSON parse error, because the catch block does not
        // return.
        mListView.onRefreshComplete();
    }

    @Override
    public void onRequestFailed(RoboSpiceInstance request, String spiceException) {
        Log.i(TAG, spiceException);
        // A failed refresh only stops the refresh indicator; a failed save also closes the loading
        // dialog and shows a toast.
        if (request.getTag().equalsIgnoreCase("freshRequestTag")) {
            mListView.onRefreshComplete();
        }
        else if (request.getTag().equalsIgnoreCase("loadRequestTag")) {
            dismissLoadingDialog();
        	this.showCustomToast("保存失败");
        }
    }

    /**
     * View type ids; BaseAdapter requires each one to lie in 0..getViewTypeCount()-1, which with
     * typeCount 4 covers 0 to 3.
     */
    final int TYPE_PHOTO = 0;
    final int TYPE_ABOUT = 1;
    final int TYPE_PERSONAL = 2;
    final int TYPE_TAGS = 3;
    /**
     * Defaults to true until onCreate compares userId with the logged-in id.
     */
    boolean isSelf = true;

    /**
     * Fixed five-row adapter: 0 photos, 1 gender, 2 birthday, 3 description, 4 tags. Rows are
     * bound straight from the data bean, so getItem returns null and getItemId returns 0.
     */
    class InfoAdapter extends BaseAdapter {

        LayoutInflater mInflater;
        /**
         * Must agree with the position switches in getItemViewType, getView and onItemClick.
         */
        static final int rowCount = 5;
        static final int typeCount = 4;

        public InfoAdapter() {
            super();
            mInflater = LayoutInflater.from(getApplicationContext());
        }

        @Override
        public int getCount() {
            return rowCount;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            switch (position) {
                case 0:
                    return TYPE_PHOTO;
                case 3:
                	return TYPE_ABOUT;
                case 4:
                    return TYPE_TAGS;
                default:
                    return TYPE_PERSONAL;
            }
        }

        @Override
        public int getViewTypeCount() {
            return typeCount;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            PhotoItemHolder photoItemHolder = null;
            AboutItemHolder aboutItemHolder = null;
            PersonItemHolder holder = null;
            TagsItemHolder tagsItemHolder = null;
            int type = getItemViewType(position);

            // A new row view is built when there is none to recycle or the recycled one has no
            // holder tag. The photo row always reuses photoLayout, whose tag sends it into the
            // else branch on later calls.
            if (v == null || v.getTag() == null) {
                switch (type) {
                    case TYPE_PHOTO:
                        v = photoLayout;
                        break;
                    case TYPE_ABOUT:
                        v = mInflater.inflate(R.layout.profile_about_cell, null);
                        v.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                        aboutItemHolder = new AboutItemHolder();
                        v.setTag(aboutItemHolder);
                        aboutItemHolder.content = (EmojiTextView) v.findViewById(R.id.content);
                        break;
                    case TYPE_PERSONAL:
                        v = mInflater.inflate(R.layout.list_item_personal, null);
                        holder = new PersonItemHolder();
                        v.setTag(holder);
                        holder.title = (TextView) v.findViewById(R.id.title);
                        holder.subTitle = (TextView) v.findViewById(R.id.subtitle);
                        // Placeholder text; the binding switch below overwrites it for positions 1
                        // and 2.
                        holder.title.setText("作品");
                        holder.subTitle.setText("");
                        holder.subTitle.setTextColor(getResources().getColor(R.color.black_light));

                        break;
                    case TYPE_TAGS:
                        v = mInflater.inflate(R.layout.profile_tags_cell, null);
                        v.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
                        tagsItemHolder = new TagsItemHolder();
                        v.setTag(tagsItemHolder);
                        tagsItemHolder.completionView = (TagListView) v.findViewById(R.id.searchView);
                        // The tag view is made non-interactive so taps reach the list row and open
                        // InputTagsActivity through onItemClick.
                        tagsItemHolder.completionView.setFocusableInTouchMode(false);
                        tagsItemHolder.completionView.setEnabled(false);
                        tagsItemHolder.completionView.setFocusable(false);
                        tagsItemHolder.completionView.setOnClickListener(null);
                        tagsItemHolder.completionView.setClickable(false);
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case TYPE_PHOTO:
                        photoItemHolder = (PhotoItemHolder) v.getTag();
                        break;
                    case TYPE_ABOUT:
                        aboutItemHolder = (AboutItemHolder) v.getTag();
                        break;
                    case TYPE_PERSONAL:
                        holder = (PersonItemHolder) v.getTag();
                        break;
                    case TYPE_TAGS:
                        tagsItemHolder = (TagsItemHolder) v.getTag();
                        break;
                    default:
                        break;
                }
            }

            switch (type) {
                case TYPE_PHOTO:
            		if(data != null){
                    // The album is a comma-separated list of ids.
                    String[] albums = data.album.split(",");
            		AbsListView.LayoutParams params = (android.widget.AbsListView.LayoutParams) v.getLayoutParams();
            		params.height = getWindowManager().getDefaultDisplay().getWidth() / 2 ;
            		// Attachments are seeded from the album only while the cell has none, so later
            		// redraws do not overwrite photos added or removed locally.
            		if(photoCell.getAttachments() == null)
                    photoCell.setAttachmentsWithStrngs(albums);
                        int i = getWindowManager().getDefaultDisplay().getWidth() / 2 ;
                        int albumH;
                        // Four or more photos get half the screen width as height, fewer get a
                        // quarter; on a 1080 px screen, 3 photos give 270 px and 5 give 540 px.
                        if(photoCell.getAttachments().size()>=4)
                    		albumH = getWindowManager().getDefaultDisplay().getWidth() / 2 ;
                    	else
                    		albumH = getWindowManager().getDefaultDisplay().getWidth() / 4 ;
                        photoLayout.setLayoutParams(new AbsListView.LayoutParams(-1, albumH));
            		}
                    break;
                case TYPE_ABOUT:
	                String description = data.description;
	                if(description != null)
	                	aboutItemHolder.content.setText(description);
	            	break;
                case TYPE_PERSONAL:
                    if (position == 1) {
                        holder.title.setText("性别");
                        // "0" shows female and anything else, including an empty value, shows
                        // male, matching selectGender (male stores 1, female 0) and saveProfile's
                        // default of 1.
                        holder.subTitle.setText(TextUtils.isEmpty(data.gender)? "男":data.gender.equals("0")?"女":"男");
                    } else if (position == 2) {
                        holder.title.setText("生日");
                        holder.subTitle.setText(data.birthday);
                    }
                    break;
                case TYPE_TAGS:
                    if (data != null) {
                        // Tags are one space-separated string, the same separator saveProfile
                        // splits on.
                        tagsItemHolder.completionView.setString(data.tags, " ");
                        Log.i(TAG, data.tags);
                        tagsItemHolder.completionView.setFocusableInTouchMode(false);
                        tagsItemHolder.completionView.setEnabled(false);
                        tagsItemHolder.completionView.setFocusable(false);
                        tagsItemHolder.completionView.setOnClickListener(null);
                        tagsItemHolder.completionView.setClickable(false);
                    }
                    break;
                default:
                    break;
            }

            return v;
        }

    }

    LinearLayout photoLayout;
    /**
     * Provides the photo cell's two listeners and also acts as photoLayout's tag.
     */
    class PhotoItemHolder {
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                Log.i(TAG, "click at : " + position);
                Log.i(TAG, "size:" + photoCell.getAttachments().size());
                // Deletion is offered only while more than one photo remains, so at least one is
                // always left for saveProfile to send as the portrait.
                if(photoCell.getAttachments().size()>1){
	                showAlertDialog("提示", "删除照片", new OnEnsureListener() {
	                    @Override
	                    public void ensure(boolean sure) {
	                        if (sure) {
	                            // After removing the tapped item, the height is recomputed and
	                            // data.album is rebuilt with a trailing comma, e.g. attachments 12
	                            // and 34 become "12,34,".
	                            photoCell.removeViewAt(position);
	                            freshPhotoLayout();
	                            String finishedPoem = "";
	                            for (String s : photoCell.getAttachments()) {
	                                finishedPoem += s + ",";
	                            }
	                            data.album = finishedPoem;
	                        }
	                    }
	                });
                }
            }
        };
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Caps the album at eight photos; tapping the cell when it already holds eight
                // does nothing.
                if (photoCell.getAttachments().size() < 8) {
                    selectImage();
                }

            }
        };
    }

    private void selectImage() {
        Log.i(TAG, "attachments: " + photoCell.getAttachmentsString());
        // The theme is applied before the sheet is built so the sheet takes that style.
        setTheme(R.style.ActionSheetStyleIOS7);
        ActionSheet
                .createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("拍照", "相册").setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The camera writes to imageUri, and the result handler reads that
                                // file rather than the returned Intent.
                                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
                                startActivityForResult(intent, REQUEST_CAMERA);
                                break;
                            case 1:
                                Intent intent2 = new Intent(Intent.ACTION_PICK,
                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent2.setType("image/*");
                                startActivityForResult(Intent.createChooser(intent2, "相册"), SELECT_FILE);
                                break;
                            default:
                                break;
                        }
                    }

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}
                }).show();
    }

    private void selectBirthday() {
        // The picker opens on today's date in the Asia/Shanghai zone, not on the stored birthday.
        Calendar c = Calendar.getInstance(); 
        c.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	// monthOfYear counts from 0, hence the +1; nothing is zero-padded, so single-digit
            	// months and days stay one digit.
            	data.birthday = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
            	// Copies the current attachments into the bean so it also reflects photo edits
            	// made since the screen opened.
            	data.album = photoCell.getAttachmentsString();
                mAdapter.notifyDataSetChanged();

            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle("生日");
        dialog.show();
    }
    private void selectGender() {
        setTheme(R.style.ActionSheetStyleIOS7);
        // The first button (male) stores gender 1 and the second (female) stores 0.
        ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle("取消")
                .setOtherButtonTitles("男", "女").setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        switch (index) {
                            case 0:
                            	modifyGenderLocal(1);
                                break;
                            case 1:
                            	modifyGenderLocal(0);
                                break;
                            default:
                                break;
                        }
                    }

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
					}
                }).show();
    }

	/**
	 * Stores the gender as a string, syncs the album from the photo cell and redraws the rows.
	 */
	private void modifyGenderLocal(int gender) {
		data.gender = gender + "";
		data.album = photoCell.getAttachmentsString();
		mAdapter.notifyDataSetChanged();
	}
    /**
     * Number of uploads still pending; each success lowers it, and saveProfile runs when it
     * reaches zero.
     */
    int preUploadNum = 0;
    /**
     * Numeric attachments are already server ids and the rest are local paths to upload. For
     * ["12", "/x.jpg", "34"] one upload starts; on success index 1 becomes the returned id, the
     * counter drops from 1 to 0 and the profile is saved.
     */
    private void uploadPhoto() {
    	showLoadingDialog("上传头像");
    	preUploadNum = 0;
    	UploadManager uploadManager = Conf.uploadManager();
    	HashMap<String, String> map = new HashMap<>();
    	// Uploads as image/jpeg with CRC checking turned on.
    	UploadOptions options = new UploadOptions(null, "image/jpeg", true, null, null);  
    	int size = photoCell.getAttachments().size();
    	for (int i = 0;i<size ;i++) {
    		String pid = photoCell.getAttachments().get(i);
    		try {
    			// Used only as a numeric test: a file path throws and so takes the upload branch.
    			Integer.valueOf(pid);
    		} catch (Exception e) {
    			// 非数字的附件是本地图片，需要先上传
    			final int index = i;
    			preUploadNum++;
    			String key = "";
        		String token = Conf.getToken(key);
        		uploadManager.put( pid, null, token, new UpCompletionHandler() {  
    	             @Override  
    	             public void complete(String key, ResponseInfo info, JSONObject res) {  
    	             	Log.i("qiniu", info.toString());
    	                 if (info.isOK()) {  
    	                    Log.i("qiniu", res.toString());
    	                    // Removing and re-inserting at the same index keeps the album order
    	                    // while swapping the path for the server id.
    	                    photoCell.getAttachments().remove(index);
    	                    photoCell.getAttachments().add(index, res.optString("id"));
    	                    preUploadNum--;
    	                    if(preUploadNum<=0){
    	                    	dismissLoadingDialog();
    	                    	saveProfile();
    	                    }
    	                 } else {  
    	                	 // A failed upload never lowers preUploadNum, so saveProfile does not
    	                	 // run for this attempt; each failed upload shows the alert.
    	                    showAlertDialog("提示", "图片上传失败");
    	                    dismissLoadingDialog();
    	                 }  
    	             }  
    	        },options);
    		}
		}
    	// With no local images, no callback will ever save, so the profile is saved here directly.
    	if (preUploadNum == 0)
    		saveProfile();
    }

    /**
     * Builds the profile JSON and posts it. The local string named data shadows the bean field,
     * and it stays empty if building the JSON throws, in which case nothing is sent.
     */
    private void saveProfile() {
        String url = PFInterface.userModifyProfileUrl();
        String data = "";
        try {
            JSONObject object = new JSONObject();
            PersonalInfoActivity.Bean d = this.data;
            object.put("userId", AccountInfoManager.sharedManager().loginUserId());
            // An empty gender is sent as 1.
            object.put("gender", TextUtils.isEmpty(d.gender) ? 1 : Integer.valueOf(d.gender));
            object.put("birthday", d.birthday);
            // The first attachment becomes the portrait and must already be a numeric id, which
            // uploadPhoto ensures before calling here.
            object.put("portrait", Integer.valueOf(photoCell.getAttachments().get(0)));
            object.put("album", photoCell.getAttachmentsIntsArray());
            JSONArray tagsArray = new JSONArray();	
            // Splitting on a single space turns empty tags into one empty tag, since "".split(" ")
            // gives [""].
            String[] tagsarr = d.tags.split(" ");
            for (int i = 0; i < tagsarr.length; i++) 
    			tagsArray.put(tagsarr[i]);
            
            object.put("tags", tagsArray);
            object.put("description", d.description);
            data = object.toString();
        } catch (JSONException e) {
        }
        if (!data.equals("")) {
        	showLoadingDialog("保存中");
        	
            // The "loadRequestTag" tag routes the response to the save branches of
            // onRequestSuccess and onRequestFailed.
            this.putNetworkTask(RoboSpiceManager.getInstance().startPostRequest(this, url, data,
                    "loadRequestTag", this));
        }
    }

    Uri imageUri;
    // 拍照和相册选择的请求码
    int REQUEST_CAMERA = 0, SELECT_FILE = 1;
    /**
     * Only accepted results are handled. The request code picks the handler: 0 and 1 for photos,
     * 200 and 300 for the text editors.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
        	if (requestCode == SELECT_FILE)
                onSelectFromGalleryResult(data);
            else if (requestCode == REQUEST_CAMERA)
            	onCaptureImageResult(data);
            else if (requestCode == REQUEST_ABOUT)
                onAboutWithIntent(data);
            else if (requestCode == REQUEST_TAGS)
                onTagsWithIntent(data);
        }
    }

    /**
     * Compresses the captured file at imageUri on the shared executor; the loading dialog is
     * closed in onResult, and a null path adds nothing but still recomputes the height.
     */
    private void onCaptureImageResult(Intent data) {
        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
            	dismissLoadingDialog();
                if (bean.path != null)
                    photoCell.addLocalItem(bean.path);
                freshPhotoLayout();
            }


        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, imageUri));
        showLoadingDialog("图片处理中");
    }

    /**
     * Resolves the picked content Uri to a file path through the MediaStore DATA column, returning
     * silently if the query gives no cursor or the path is null, then compresses that file the
     * same way as a camera shot.
     */
    private void onSelectFromGalleryResult(Intent data) {

        Uri selectedImageUri = data.getData();
        String[] projection = {
            MediaStore.MediaColumns.DATA
        };

        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(selectedImageUri, projection, null, null, null);
        if (cursor == null)
            return;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();

        String selectedImagePath = cursor.getString(column_index);
        if (selectedImagePath == null)
            return;
        Uri uri = Uri.fromFile(new File(selectedImagePath));

        BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {

            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if (bean.path != null)
                    photoCell.addLocalItem(bean.path);
                freshPhotoLayout();
            }

        });
        putAsyncTask(task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, uri));
        showLoadingDialog("图片处理中");
    }

    /**
     * Replaces the description with the editor's "value" extra and redraws the rows.
     */
    private void onAboutWithIntent(Intent data) {
        this.data.description = data.getStringExtra("value");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Replaces the space-separated tag string with the editor's "value" extra and redraws the
     * rows.
     */
    private void onTagsWithIntent(Intent data) {
        this.data.tags = data.getStringExtra("value");
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "attachments: " + photoCell.getAttachmentsString());
    }

    /**
     * Holds the title and subtitle views of the gender and birthday rows.
     */
    class PersonItemHolder {
        ImageView photo;
        TextView title;
        TextView subTitle;

    }

    class AboutItemHolder {
        EmojiTextView content;
    }

    PhotoCell photoCell;

    /**
     * Same sizing rule as in getView: four or more photos give half the screen width, fewer give a
     * quarter.
     */
    private void freshPhotoLayout() {
    	int albumH;
    	if(photoCell.getAttachments().size()>=4)
    		albumH = getWindowManager().getDefaultDisplay().getWidth() / 2 ;
    	else
    		albumH = getWindowManager().getDefaultDisplay().getWidth() / 4 ;
        photoLayout.setLayoutParams(new AbsListView.LayoutParams(-1, albumH));
    }

    class FlowerBean {
        String gift_id;
        String gift_num;

    }

    /**
     * Holds the read-only tag view of row 4.
     */
    class TagsItemHolder {
        TagListView completionView;
    }
}
