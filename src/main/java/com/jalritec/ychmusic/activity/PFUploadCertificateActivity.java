/*
 * Edits a grid of certificate and teaching photos passed in through createIntent. New photos come
 * from the camera or the gallery, are compressed in the background and then added to the
 * PhotoCell. A photo can be removed after confirmation, but only while more than one remains.
 * After every add or remove, the result intent is replaced with the full attachment string under
 * "morePhotos" plus "photoChanged" true, so the caller receives the final state when this screen
 * closes.
 */
package com.jalritec.ychmusic.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.baoyz.actionsheet.ActionSheet;
import com.jalritec.common.PFHeader;
import com.jalritec.common.PhotoCell;
import com.jalritec.menu.OnEnsureListener;
import com.jalritec.util.BitmapCompressTask;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.R;

import java.io.File;

public class PFUploadCertificateActivity extends BaseActivity implements PFHeader.PFHeaderListener 
{
	private static final String TAG = "PFUploadCerticateActivity";
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	int REQUEST_CAMERA = 0, SELECT_FILE = 1;
	private static final int REQUEST_ABOUT = 200;
	private static final int REQUEST_TAGS = 300;
	/**
	 * Fixed file on external storage that the camera writes to; every capture overwrites the same
	 * image.jpg.
	 */
	Uri imageUri;
	PhotoCell photoCell;


	private PFHeader mHeaderLayout;
	private String[] albums;
	
	/**
	 * The albums array is the initial photo list. initViews loads it only if the PhotoCell has no
	 * attachments yet.
	 */
	public static Intent createIntent(Context context, String[] albums) {
		Intent intent = new Intent(context, PFUploadCertificateActivity.class);
		intent.putExtra("albums", albums);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_certificate);
		imageUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "image.jpg"));
		albums = getIntent().getStringArrayExtra("albums");
		initViews();
		initEvents();
	}
	
	@Override
	protected void initViews() {
	    mHeaderLayout = (PFHeader)findViewById(R.id.chatlist_header);
		mHeaderLayout.getmRightBtn().setVisibility(View.GONE);
	    
	    mHeaderLayout.setDefaultTitle("其他证件、教学照片", "");
	    mHeaderLayout.setListener(this);
	    
	    PhotoCell cell = (PhotoCell) findViewById(R.id.photocell);
		PhotoItemHolder photoItemHolder = new PhotoItemHolder();
		// Edit mode is set here and reset to Normal in onDestroy, bracketing this screen's use of
		// the cell.
		cell.setMode(PhotoCell.Mode.Edit);
		photoCell = cell;
		cell.setOnItemClickListener(photoItemHolder.itemClickListener);
		cell.setOnClickListener(photoItemHolder.clickListener);
		if (photoCell.getAttachments()==null) {
			photoCell.setAttachmentsWithStrngs(this.albums);
		}
	}

	@Override
	protected void initEvents() {
		
	}
	
	@Override
	public void onLeftClicked() {
		finish();
	}

	@Override
	public void onRightClicked() {
		
	}
	
	private void selectImage() {
	    Log.i(TAG,"attachments: " + photoCell.getAttachmentsString());
		
	    setTheme(R.style.ActionSheetStyleIOS7);
	    ActionSheet.createBuilder(this, getSupportFragmentManager())
	        .setCancelButtonTitle("取消")
	        .setOtherButtonTitles("拍照", "相册")
	        .setCancelableOnTouchOutside(true)
	        .setListener(new ActionSheet.ActionSheetListener() {
	 
	            @Override
	            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
	            }
	 
	            @Override
	            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
	            	switch(index){
	            	case 0:
	            		// 拍照
	            		Intent intent = new Intent(
	        					MediaStore.ACTION_IMAGE_CAPTURE);
	        			// The camera saves the full image to imageUri instead of returning it in
	        			// the intent, which is why onCaptureImageResult reads from imageUri.
	        			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        			startActivityForResult(intent, REQUEST_CAMERA);
	            		break;
	            	case 1:
	            		// Picks from external media images; the chooser lets the user choose the
	            		// gallery app.
	            		Intent intent2 = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	        			intent2.setType("image/*");
	        			startActivityForResult(Intent.createChooser(intent2, "相册"),
	        					SELECT_FILE);
	            		break;
	            	}
	            }
	        }).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and leave the photos unchanged.
		if (resultCode != RESULT_OK) {
		} else {
			if (requestCode == SELECT_FILE)
				onSelectFromGalleryResult(data);
			else if (requestCode == REQUEST_CAMERA) {
				onCaptureImageResult(data);
			}
		}
	}

	private void onCaptureImageResult(Intent data) {
		
		// The data intent is not read; the compress task reads the photo the camera wrote to
		// imageUri.
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                // A null path means compression produced no file, so nothing is added and the
                // result is left as it was.
                if (bean.path != null) {
                    photoCell.addLocalItem(bean.path);
                    Intent intent = new Intent();
                    intent.putExtra("morePhotos", photoCell.getAttachmentsString());
                    intent.putExtra("photoChanged", true);
                    setResult(RESULT_OK,intent);

                }
            }
        });
		
		this.putAsyncTask(
		     task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, imageUri)
		);
		// The loading dialog is shown right after the task starts and is dismissed in onResult.
		showLoadingDialog("图片处理中");
	}

	@SuppressWarnings("deprecation")
	private void onSelectFromGalleryResult(Intent data) {
		Uri selectedImageUri = data.getData();

		// The picked content URI is resolved to a file path through its DATA column, because the
		// compress task takes a file URI.
		String[] projection = { MediaStore.MediaColumns.DATA };
		Cursor cursor = managedQuery(selectedImageUri, projection, null, null,
				null);
		// Returns quietly when the query yields no cursor or no row, for example when the provider
		// cannot resolve the URI.
		if (cursor == null || !cursor.moveToFirst()) {
			return;
		}
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
		cursor.moveToFirst();

		String selectedImagePath = cursor.getString(column_index);
		// Some providers leave DATA empty; without a path no file URI can be built, so the pick is
		// dropped.
		if (selectedImagePath == null) {
			return;
		}
		Uri uri = Uri.fromFile(new File(selectedImagePath));
		BitmapCompressTask task = new BitmapCompressTask(new BitmapCompressTask.CompressListener() {
            @Override
            public void onResult(BitmapCompressTask.CompressBean bean) {
                dismissLoadingDialog();
                if (bean.path != null) {
                    photoCell.addLocalItem(bean.path);
                    Intent intent = new Intent();
                    intent.putExtra("morePhotos", photoCell.getAttachmentsString());
                    intent.putExtra("photoChanged", true);
                    setResult(RESULT_OK,intent);

                }
            }
        });
		putAsyncTask(
			     task.executeOnExecutor(MusicApplication.FULL_TASK_EXECUTOR, uri)
			);
		showLoadingDialog("图片处理中");
	}

	class PhotoItemHolder {

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Log.i(TAG, "click at : " + position);
				Log.i(TAG,
						"size:" + photoCell.getAttachments().size());
				// The last remaining photo cannot be removed: with one photo, tapping it does
				// nothing.
				if (photoCell.getAttachments().size() > 1) {
					showAlertDialog("提示", "删除照片",
							new OnEnsureListener() {

								@Override
								public void ensure(boolean sure) {
									if (sure) {
										// position is final so the confirm callback removes the
										// item that was tapped, even though it runs later.
										photoCell.removeViewAt(position);
										Intent intent = new Intent();
										intent.putExtra("morePhotos", photoCell.getAttachmentsString());
										intent.putExtra("photoChanged", true);
										setResult(RESULT_OK,intent);
									}
								}
							});

				}
			}
		};

		View.OnClickListener clickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Caps the grid at 8 photos; once 8 are present, tapping the cell no longer opens
				// the picker.
				if (photoCell.getAttachments().size() < 8) {
					selectImage();
				}
			}
		};

	}


	@Override
	protected void onDestroy() {
		photoCell.setMode(PhotoCell.Mode.Normal);
		super.onDestroy();
	}
	
}
