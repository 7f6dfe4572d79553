/*
 * Form for entering a recipient's name and phone number, which can be filled from the device
 * contacts. The result is sent back only when the screen is left with both fields non-empty. In
 * that case the trimmed values are packed into a Reciever under the RECIEVER key with RESULT_OK.
 */
package com.jalritec.ychmusic.activity2.concert;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.jalritec.common.PFHeader;
import com.jalritec.ychmusic.BaseActivity;
import com.jalritec.ychmusic.R;

public class PFPickRecieverActivity extends BaseActivity  implements PFHeader.PFHeaderListener
{
	/**
	 * Extra key the caller uses to read the returned Reciever.
	 */
	public final static String 	RECIEVER	= "RECIEVER";
	private PFHeader			mHeader;
	private EditText 			name;
	private EditText			phone;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pfpick_reciever);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews()
	{
		name = (EditText)findViewById(R.id.input_nickname);
		phone = (EditText)findViewById(R.id.input_phone);

		mHeader = (PFHeader) findViewById(R.id.registerActivity_header);
		mHeader.setDefaultTitle("邀请好友", "");
		mHeader.setListener(this);
	}

	@Override
	protected void initEvents()
	{

	}

	@Override
	public void onBackPressed()

	{
		// If either field is blank, no result is set, so the caller gets the default cancelled
		// result.
		if (!TextUtils.isEmpty(name.getText()) && !TextUtils.isEmpty(phone.getText()))
		{
			Intent intent = new Intent();
			PFParticpationActivity.Reciever reciever = new PFParticpationActivity.Reciever();
			reciever.setPhone(phone.getText().toString().trim());
			reciever.setName(name.getText().toString().trim());
			intent.putExtra(RECIEVER, reciever);
			// setResult has to run before super.onBackPressed finishes the activity, or the result
			// would not be delivered.
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onLeftClicked()
	{
		// The header's back button goes through the same path, so it also returns the entered
		// recipient.
		onBackPressed();
	}

	@Override
	public void onRightClicked()
	{

	}

	public void onPickContact(View btn)
	{
		Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		// Request code 0 is used, and onActivityResult does not check it, so any RESULT_OK result
		// is read as a contact.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			ContentResolver reContentResolverol = getContentResolver();
			Uri contactData = data.getData();
			// The picked contact row supplies the display name and the _ID. The _ID is then used
			// to look up that contact's phone rows.
			Cursor cursor = managedQuery(contactData, null, null, null, null);
			cursor.moveToFirst();
			String username = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phone = reContentResolverol.query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId },
					null);

			// Each phone row overwrites both fields, so the contact's last number is kept. A
			// contact with no phone rows leaves the name and phone fields unchanged.
			while (phone.moveToNext())
			{
				String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				name.setText(username);
				this.phone.setText(usernumber);
			}
			phone.close();
		}
	}
}
