/*
 * Keeps the app's local SQLite store of IM data behind a lazily created singleton: group info in
 * im_group_info, chat messages in im_message, group notices in im_group_notice and contact details
 * in im_contactinfo. Methods get the database from sqliteDB() of the base class, build
 * ContentValues or a where clause with bound arguments, and close any cursor in a finally block.
 * Most writes rethrow failures as java.sql.SQLException, while reads log the error and return
 * null, a fallback value or a partial list. insertIMMessage feeds contact rows through
 * saveContactInfoFromDic, and queryIMConversation combines messages, group names, contact
 * nicknames and notices into the conversation list.
 */
package com.almefen.demo.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.hisun.phone.core.voice.model.im.IMDismissGroupMsg;
import com.hisun.phone.core.voice.model.im.IMInviterJoinGroupReplyMsg;
import com.hisun.phone.core.voice.model.im.IMInviterMsg;
import com.hisun.phone.core.voice.model.im.IMProposerMsg;
import com.hisun.phone.core.voice.model.im.IMQuitGroupMsg;
import com.hisun.phone.core.voice.model.im.IMReplyJoinGroupMsg;
import com.hisun.phone.core.voice.model.im.InstanceMsg;
import com.hisun.phone.core.voice.util.Log4Util;
import com.jalritec.api.AccountInfoManager;
import com.jalritec.common.Base64;
import com.jalritec.model.im.TypedMessage;
import com.jalritec.ychmusic.activity.PFChatActivity;
import com.almefen.demo.group.model.IMChatMessageDetail;
import com.almefen.demo.group.model.IMContactInfo;
import com.almefen.demo.group.model.IMConversation;
import com.almefen.demo.group.model.IMGroup;
import com.almefen.demo.group.model.IMSystemMessage;
import com.almefen.demo.tools.CCPUtil;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query and write goes through sqliteDB() inherited from AbstractSQLManager, and most
 * filters bind their arguments through "?" placeholders instead of building SQL text.
 */
public class CCPSqliteManager extends AbstractSQLManager {

    /**
     * Shared instance, created on the first getInstance call and dropped by release; the next
     * getInstance after release builds a new one.
     */
    private static CCPSqliteManager instance = null;

    /**
     * Logs the currently held instance before the check, then creates a manager only when none is
     * held, so repeated calls return the same object until release runs.
     */
    public static CCPSqliteManager getInstance() {
        Log4Util.d("CCP_Helper", "instance :" + instance);
        if (instance == null) {
            instance = new CCPSqliteManager();
        }
        return instance;
    }

    /**
     * Only clears the static reference so the next getInstance returns a fresh manager; the shown
     * code does not touch the database here.
     */
    @Override
    protected void release() {
        instance = null;

    }

    /**
     * Local message ids of pictures still waiting for their upload start with this prefix, followed
     * by the time in milliseconds (PFPictureMessageSender); the id is replaced once the message is
     * sent.
     */
    public static String getLocalPictureUnuploadPrefix() {
        return "local_picture_unupload_";
    }

    /**
     * Writes one group row; a null group or an empty groupId is rejected before any database work.
     * Exceptions while building or inserting are rethrown as SQLException carrying the original
     * message, and the ContentValues are cleared in finally. SQLiteDatabase.insert reports a
     * failed insert by returning -1 rather than throwing, and that return value is not checked
     * here.
     */
    public void insertIMGroupInfo(IMGroup imGroup) throws SQLException {
        if (imGroup == null || TextUtils.isEmpty(imGroup.groupId)) {
            throw new SQLException("[insertIMGroupInfo] The inserted data is empty imGroup : " + imGroup);
        }
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("GROUPID", imGroup.groupId);
            values.put("NAME", imGroup.name);
            values.put("PERMISSION", imGroup.permission);
            values.put("TYPE", imGroup.type);
            values.put("OWNER", imGroup.owner);
            values.put("CREATE_DATE", imGroup.declared);
            values.put("DECLARED", imGroup.declared);
            values.put("COUNT", imGroup.count);
            sqliteDB().insert("im_group_info", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }

    }

    /**
     * Inserts a batch inside one transaction. A failure for a single group is printed and skipped,
     * and the transaction is still marked successful, so the other groups are committed; with
     * three groups where the second has an empty groupId, the first and third rows are stored.
     * endTransaction in finally commits, or rolls back when setTransactionSuccessful was not
     * reached.
     */
    public void insertIMGroupInfos(ArrayList<IMGroup> imGroups) throws SQLException {
        if (imGroups == null) {
            throw new SQLException("The inserted data is empty.");
        }
        try {
            sqliteDB().beginTransaction();
            for (IMGroup imGroup : imGroups) {
                try {
                    insertIMGroupInfo(imGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            sqliteDB().endTransaction();
        }
    }

    /**
     * Returns the stored GROUPID when a row matches and null otherwise; an empty argument returns
     * null without a query and query errors are only printed, so a caller can read any non-empty
     * result as the group being present.
     */
    public String isExistsGroupId(String groupId) throws SQLException {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            String whereClause = "GROUPID =?";
            cursor = sqliteDB().query("im_group_info",
                    new String[]{"GROUPID"}, whereClause,
                    new String[]{groupId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("GROUPID");
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Overwrites every listed column of the row keyed by groupId with the group's current fields;
     * when no row matches, update changes nothing and no error is raised. Empty input is rejected
     * the same way as in insertIMGroupInfo.
     */
    public void updateGroupInfo(IMGroup imGroup) throws SQLException {
        if (imGroup == null || TextUtils.isEmpty(imGroup.groupId)) {
            throw new SQLException("[updateGroupInfo] The update data is empty imGroup : " + imGroup);
        }
        ContentValues values = null;
        try {
            String whereClause = "GROUPID =?";
            values = new ContentValues();
            values.put("GROUPID", imGroup.groupId);
            values.put("NAME", imGroup.name);
            values.put("PERMISSION", imGroup.permission);
            values.put("TYPE", imGroup.type);
            values.put("OWNER", imGroup.owner);
            values.put("CREATE_DATE", imGroup.declared);
            values.put("DECLARED", imGroup.declared);
            values.put("COUNT", imGroup.count);
            sqliteDB().update("im_group_info", values, whereClause
                    , new String[]{imGroup.groupId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Same per-item tolerance as insertIMGroupInfos: one failing group is printed and skipped
     * while the others are committed in the same transaction.
     */
    public void updateGroupInfos(ArrayList<IMGroup> imGroups) throws SQLException {
        if (imGroups == null) {
            throw new SQLException("[AbstractSQLManager]The inserted data is empty.");
        }
        try {
            sqliteDB().beginTransaction();
            for (IMGroup imGroup : imGroups) {
                try {
                    updateGroupInfo(imGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sqliteDB().setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            sqliteDB().endTransaction();
        }
    }

    /**
     * Falls back to the groupId itself when no row matches or the query fails, so the caller gets
     * a value to show; a matching row with a NULL NAME returns null. String.valueOf binds the text
     * "null" for a null groupId.
     */
    public String queryGroupName(String groupId) {
        Cursor cursor = null;
        try {
            String whereClause = "GROUPID = ?";
            cursor = sqliteDB().query("im_group_info",
                    new String[]{"NAME"}, whereClause,
                    new String[]{String.valueOf(groupId)}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("NAME");
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return groupId;
    }


    /**
     * Looks up a message by id and returns the first row, ordered by CURDATE, whose type is in the
     * kept set, or null otherwise; an empty id throws RuntimeException instead. Read errors are
     * printed and also give null. Because other types are skipped, a stored message of type 2 is
     * not returned by this lookup.
     */
    public IMChatMessageDetail queryIMMessagesByMessageId(String oldmessageId) {

        if (TextUtils.isEmpty(oldmessageId)) {
            throw new RuntimeException("Error , messageId is " + oldmessageId);
        }
        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> imChatMessageDetails = null;
        try {
            String whereClause = "MSGID = ?";
            // A null column list selects every column, so each getColumnIndex call below finds its
            // column.
            cursor = sqliteDB().query("im_message", null,
                    whereClause, new String[]{oldmessageId}, null, null, "CURDATE");
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessageDetails = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("MSGID");
                    String messageId = cursor.getString(index);
                    index = cursor.getColumnIndex("SESSIONID");
                    String sessionID = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String groupSender = cursor.getString(index);
                    index = cursor.getColumnIndex("ISREAD");
                    int isRead = cursor.getInt(index);
                    index = cursor.getColumnIndex("IM_STATE");
                    int imState = cursor.getInt(index);
                    index = cursor.getColumnIndex("CREATEDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    String curdate = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEURL");
                    String fileUrl = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEEXT");
                    String fileExt = cursor.getString(index);

                    // only message types 1, 3, 4, 5 and 6 are kept
                    if (msgType != 1 && msgType != 4 && msgType != 3 && msgType != 5 && msgType != 6) {
                        continue;
                    }
                    IMChatMessageDetail imChatMessageDetail = new IMChatMessageDetail(messageId,
                            sessionID, msgType, groupSender, isRead, imState, dateCreated, curdate,
                            userData, content, fileUrl, filePath, fileExt);
                    imChatMessageDetails.add(imChatMessageDetail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return (imChatMessageDetails != null && imChatMessageDetails.size() > 0) ?
                imChatMessageDetails.get(0) : null;
    }

    /**
     * Returns the session's messages whose CURDATE is after the given curdate, oldest first,
     * leaving out types outside the kept set; null when nothing matches. String.valueOf(curdate)
     * binds "null" when curdate is null. After the query is built the parameter curdate is reused
     * to hold each row's CURDATE, so inside the loop it no longer holds the argument.
     */
    public ArrayList<IMChatMessageDetail> queryIMMessagesBySessionId(String sessionId, String curdate) {

        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> imChatMessageDetails = null;
        try {

            // The strict comparison keeps the boundary row out, so passing the CURDATE of the last
            // message already held returns only rows stored after it.
            String whereClause = "SESSIONID =? AND CURDATE > ? ";
            cursor = sqliteDB().query("im_message", null,
                    whereClause, new String[]{sessionId, String.valueOf(curdate)}, null, null, "CURDATE");
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessageDetails = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("MSGID");
                    String messageId = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String groupSender = cursor.getString(index);
                    index = cursor.getColumnIndex("ISREAD");
                    int isRead = cursor.getInt(index);
                    index = cursor.getColumnIndex("IM_STATE");
                    int imState = cursor.getInt(index);
                    index = cursor.getColumnIndex("CREATEDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    curdate = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEURL");
                    String fileUrl = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEEXT");
                    String fileExt = cursor.getString(index);

                    // only message types 1, 3, 4, 5 and 6 are kept
                    if (msgType != 1 && msgType != 4 && msgType != 3 && msgType != 5 && msgType != 6) {
                        continue;
                    }
                    // Uses the argument sessionId instead of reading SESSIONID, which the where
                    // clause already makes equal to it.
                    IMChatMessageDetail imChatMessageDetail = new IMChatMessageDetail(messageId,
                            sessionId, msgType, groupSender, isRead, imState, dateCreated, curdate,
                            userData, content, fileUrl, filePath, fileExt);
                    imChatMessageDetails.add(imChatMessageDetail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imChatMessageDetails;
    }

    /**
     * Returns every unread (ISREAD = 0) message of the session ordered by CURDATE, without the
     * type filter of the other session queries; null when there are none or the query fails.
     */
    public ArrayList<IMChatMessageDetail> queryNewIMMessagesBySessionId(String sessionId) {

        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , messageId is " + sessionId);
        }
        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> imChatMessageDetails = null;
        try {
            String whereClause = "SESSIONID =? and ISREAD =0";
            cursor = sqliteDB().query("im_message", null,
                    whereClause, new String[]{sessionId}, null, null, "CURDATE");
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessageDetails = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("MSGID");
                    String messageId = cursor.getString(index);
                    index = cursor.getColumnIndex("SESSIONID");
                    String sessionID = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String groupSender = cursor.getString(index);
                    index = cursor.getColumnIndex("ISREAD");
                    int isRead = cursor.getInt(index);
                    index = cursor.getColumnIndex("IM_STATE");
                    int imState = cursor.getInt(index);
                    index = cursor.getColumnIndex("CREATEDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    String curdate = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEURL");
                    String fileUrl = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEEXT");
                    String fileExt = cursor.getString(index);

                    IMChatMessageDetail imChatMessageDetail = new IMChatMessageDetail(messageId,
                            sessionID, msgType, groupSender, isRead, imState, dateCreated, curdate,
                            userData, content, fileUrl, filePath, fileExt);
                    imChatMessageDetails.add(imChatMessageDetail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imChatMessageDetails;
    }


    /**
     * Collects unread messages of types 2 and 3 across all sessions whose FILEPATH does not name
     * an existing file. Returns null when no row matches the where clause, and an empty list when
     * every matching row's file exists.
     */
    public ArrayList<IMChatMessageDetail> queryNotDownloadIMVoiceMessages() {

        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> imChatMessageDetails = null;
        try {
            String whereClause = "ISREAD =0 and MSG_TYPE IN (2 ,3)";
            cursor = sqliteDB().query("im_message", null,
                    whereClause, null, null, null, "CURDATE");
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessageDetails = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("MSGID");
                    String messageId = cursor.getString(index);
                    index = cursor.getColumnIndex("SESSIONID");
                    String sessionID = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String groupSender = cursor.getString(index);
                    index = cursor.getColumnIndex("ISREAD");
                    int isRead = cursor.getInt(index);
                    index = cursor.getColumnIndex("IM_STATE");
                    int imState = cursor.getInt(index);
                    index = cursor.getColumnIndex("CREATEDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    String curdate = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEURL");
                    String fileUrl = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEEXT");
                    String fileExt = cursor.getString(index);


                    // new File(filePath) throws NullPointerException for a NULL FILEPATH; the
                    // outer catch prints it and the scan stops, returning the rows collected
                    // before that row.
                    if(!new File(filePath).exists()){
                        IMChatMessageDetail imChatMessageDetail = new IMChatMessageDetail(messageId,
                                sessionID, msgType, groupSender, isRead, imState, dateCreated, curdate,
                                userData, content, fileUrl, filePath, fileExt);
                        imChatMessageDetails.add(imChatMessageDetail);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imChatMessageDetails;
    }

    /**
     * Pages backwards through a session: rows with CURDATE at or before curdate are sorted newest
     * first, LIMIT skips offset rows and takes num, and the page is then reversed so it comes back
     * oldest first. With 50 matching rows, offset 20 and num 20 return the 21st to 40th newest
     * rows, ordered from the 40th newest to the 21st newest. Returns null when the page is empty.
     */
    public ArrayList<IMChatMessageDetail> queryPageIMMessagesBySessionId
            (String sessionId, int offset, int num, String curdate) {

        if (TextUtils.isEmpty(sessionId)) {
            throw new RuntimeException("Error , sessionId is " + sessionId);
        }
        Cursor cursor = null;
        ArrayList<IMChatMessageDetail> imChatMessageDetails = null;
        try {
            String whereClause = "SESSIONID =? AND CURDATE <= ? ";
            // SQLite reads "a,b" in LIMIT as offset a and row count b, so offset 0 and num 20 give
            // "0,20".
            String limit = offset + "," + num;
            cursor = sqliteDB().query("im_message", null,
                    whereClause, new String[]{sessionId, String.valueOf(curdate)}, null, null,
                    "CURDATE DESC, MSGID DESC, CREATEDATE DESC", limit);
            if (cursor != null && cursor.getCount() > 0) {
                imChatMessageDetails = new ArrayList<IMChatMessageDetail>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("MSGID");
                    String messageId = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String groupSender = cursor.getString(index);
                    index = cursor.getColumnIndex("ISREAD");
                    int isRead = cursor.getInt(index);
                    index = cursor.getColumnIndex("IM_STATE");
                    int imState = cursor.getInt(index);
                    index = cursor.getColumnIndex("CREATEDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    curdate = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEURL");
                    String fileUrl = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    index = cursor.getColumnIndex("FILEEXT");
                    String fileExt = cursor.getString(index);


                    IMChatMessageDetail imChatMessageDetail = new IMChatMessageDetail(messageId,
                            sessionId, msgType, groupSender, isRead, imState, dateCreated, curdate,
                            userData, content, fileUrl, filePath, fileExt);
                    imChatMessageDetails.add(imChatMessageDetail);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The descending query order is what lets LIMIT pick the newest rows; reversing the list
        // afterwards hands the page to the caller oldest first.
        if (imChatMessageDetails != null) {
            Collections.reverse(imChatMessageDetails);
        }
        return imChatMessageDetails;
    }

    /**
     * Stores one message unless a row with the same MSGID already exists, in which case it returns
     * without writing anything or touching contacts. Insert failures are rethrown as SQLException,
     * but the finally block runs first, so contact info from the user data is still saved.
     */
    public void insertIMMessage(IMChatMessageDetail imChatMessageDetail) throws SQLException {
        if (imChatMessageDetail == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty : " +
                    imChatMessageDetail);
        }
        // isExistsIMmessageId returns null for an empty id, so a message without an id is inserted
        // rather than skipped.
        if (!TextUtils.isEmpty(isExistsIMmessageId(imChatMessageDetail.getMessageId()))) {
            return;
        }
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("MSGID", imChatMessageDetail.getMessageId());
            values.put("SESSIONID", imChatMessageDetail.getSessionId
                    ());
            values.put("MSG_TYPE", imChatMessageDetail.getMessageType
                    ());
            values.put("SENDER", imChatMessageDetail.getGroupSender
                    ());
            values.put("ISREAD", imChatMessageDetail.getReadStatus());
            values.put("IM_STATE", imChatMessageDetail.getImState());
            values.put("CREATEDATE", imChatMessageDetail
                    .getDateCreated());
            values.put("CURDATE", imChatMessageDetail.getCurDate());
            values.put("USERDATA", imChatMessageDetail.getUserData());
            values.put("MSGCONTENT", imChatMessageDetail
                    .getMessageContent());
            values.put("FILEURL", imChatMessageDetail.getFileUrl());
            values.put("FILEPATH", imChatMessageDetail.getFilePath());
            values.put("FILEEXT", imChatMessageDetail.getFileExt());
            values.put("DURATION", imChatMessageDetail.getDuration());
            sqliteDB().insert("im_message", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            // store the sender and session contact info carried in the user data
            if (!TextUtils.isEmpty(imChatMessageDetail.getUserData())) {
                boolean isTips = false;
                if (!isTips) {
                    try {
                        // The user data is read as a JSON object whose members are keyed by the
                        // sender and the session id; optJSONObject gives null for an absent key,
                        // which saveContactInfoFromDic ignores. User data that is not JSON only
                        // prints the JSONException.
                        JSONObject dic = new JSONObject(imChatMessageDetail.getUserData());
                        saveContactInfoFromDic(dic.optJSONObject(imChatMessageDetail.getGroupSender()), imChatMessageDetail.getGroupSender());
                        saveContactInfoFromDic(dic.optJSONObject(imChatMessageDetail.getSessionId()), imChatMessageDetail.getSessionId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Returns the stored MSGID on a match, and null for no match, an empty id or a failed query;
     * insertIMMessage uses a non-empty result as its duplicate check.
     */
    public String isExistsIMmessageId(String messageId) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            return null;
        }
        Cursor cursor = null;
        try {
            String whereClause = "MSGID =?";
            cursor = sqliteDB().query("im_message",
                    new String[]{"MSGID"}, whereClause,
                    new String[]{messageId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("MSGID");
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }


    /**
     * Removes every chat message row; the group, notice and contact tables are left as they are.
     */
    public void deleteAllIMMessage() throws SQLException {
        try {
            sqliteDB().delete("im_message", null, null);
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Lists the FILEPATH values of the session's messages whose type is not 1, which may include
     * nulls for rows without a file. Unlike the other list queries this returns an empty list
     * rather than null when nothing matches, and query errors are only logged.
     */
    public ArrayList<String> queryIMMessageFileLocalPathBySession(String sessionId) throws SQLException {

        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("Sql execute error , that sessionId is " + sessionId);
        }

        Cursor cursor = null;
        ArrayList<String> imMsgLoaclPathList = null;
        try {
            String whereClause = "SESSIONID=? and MSG_TYPE <> 1";
            cursor = sqliteDB().query("im_message",
                    new String[]{"FILEPATH"}, whereClause, new String[]{sessionId}, null
                    , null, null);
            imMsgLoaclPathList = new ArrayList<String>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("FILEPATH");
                    String filePath = cursor.getString(index);
                    imMsgLoaclPathList.add(filePath);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryIMMessageFileLocalPathBySession: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imMsgLoaclPathList;
    }

    /**
     * Deletes all messages of the session with no empty check; String.valueOf binds "null" for a
     * null id, matching only rows stored with that literal text.
     */
    public void deleteIMMessageBySessionId(String sessionId) throws SQLException {

        try {
            String whereClause = "SESSIONID=?";
            sqliteDB().delete("im_message",
                    whereClause, new String[]{String.valueOf(sessionId)});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Deletes the row of one message id; updateIMMessageMessageIdBySessionId calls it after the
     * message has been copied under its new id.
     */
    public void deleteIMMessageByMessageId(String messageId) throws SQLException {

        try {
            String whereClause = "MSGID=?";
            sqliteDB().delete("im_message",
                    whereClause, new String[]{String.valueOf(messageId)});
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Sets ISREAD of one message to the given value; the session queries treat 0 as unread.
     */
    public void updateIMMessageStatus(String messageId, int type) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The insterted message ID is empty ：" + messageId);
        }
        ContentValues values = null;
        try {
            String whereClause = "MSGID =?";
            values = new ContentValues();
            values.put("ISREAD", type);
            sqliteDB().update("im_message", values, whereClause, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Writes dateCreate into CURDATE, the column that orders messages and drives the date filters
     * of the session queries, so changing it moves the message within its conversation.
     */
    public void updateIMMessageDate(String messageId, String dateCreate) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The insterted message ID is empty ：" + messageId);
        }
        ContentValues values = null;
        try {
            String whereClause = "MSGID =?";
            values = new ContentValues();
            values.put("CURDATE", dateCreate);
            sqliteDB().update("im_message", values, whereClause, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Sets ISREAD on every message of the session, whatever value each currently holds.
     */
    public void updateIMMessageStatusBySessionId(String sessionId, int type) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("The IM sessionId is empty ：" + sessionId);
        }
        ContentValues values = null;
        try {
            String whereClause = "SESSIONID =?";
            values = new ContentValues();
            values.put("ISREAD", type);
            sqliteDB().update("im_message", values, whereClause, new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Only rows still at ISREAD = 0 change, so messages already holding another read value keep
     * it.
     */
    public void updateIMMessageUnreadStatusToReadBySessionId(String sessionId, int type) throws SQLException {
        if (TextUtils.isEmpty(sessionId)) {
            throw new SQLException("The IM sessionId is empty ：" + sessionId);
        }
        ContentValues values = null;
        try {
            String whereClause = "SESSIONID =? and ISREAD =0";
            values = new ContentValues();
            values.put("ISREAD", type);
            sqliteDB().update("im_message", values, whereClause, new String[]{sessionId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }


    /**
     * Moves a message to a new id by copying: the row is read under the local id, stored again
     * under messageId, then the old row is deleted. Inserting before deleting means the message is
     * stored under at least one id at every step. When a row with messageId already exists, the
     * insert is skipped and the local row is still removed.
     */
    public void updateIMMessageMessageIdBySessionId(String localMessageId, String messageId) throws SQLException {
        if (TextUtils.isEmpty(localMessageId)) {
            throw new SQLException("The IM sessionId is empty ：" + localMessageId);
        }
        IMChatMessageDetail imChatMessageDetail = queryIMMessagesByMessageId(localMessageId);
        imChatMessageDetail.setMessageId(messageId);
        insertIMMessage(imChatMessageDetail);
        deleteIMMessageByMessageId(localMessageId);
    }


    /**
     * Sets each listed message to type, but only while it is still unread. There is no
     * transaction, so when one update throws, the messages before it stay updated and the rest are
     * not processed. A null list does nothing.
     */
    public void updateIMMessageUnreadStatusToRead(ArrayList<IMChatMessageDetail> imChatMessages, int type) throws SQLException {
        if (imChatMessages != null) {
            for (IMChatMessageDetail chatMessageDetail : imChatMessages) {
                ContentValues values = null;
                try {
                    String whereClause = "MSGID =? and ISREAD =0";
                    // String.valueOf binds the text "null" for a message without an id.
                    String[] whereArgs = new String[]{String.valueOf(chatMessageDetail.getMessageId())};
                    values = new ContentValues();
                    values.put("ISREAD", type);
                    sqliteDB().update("im_message", values, whereClause, whereArgs);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new SQLException(e.getMessage());
                } finally {
                    if (values != null) {
                        values.clear();
                    }
                }
            }
        }
    }

    /**
     * Moves every message still in IM_STATE 0 to state 2 in a single statement, leaving rows in
     * other states unchanged.
     */
    public void updateAllIMMessageSendFailed() throws SQLException {
        ContentValues values = null;
        try {
            String whereClause = "IM_STATE = 0";
            values = new ContentValues();
            values.put("IM_STATE", 2);
            sqliteDB().update("im_message", values, whereClause, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Sets IM_STATE of one message to status; nothing changes when the id is not stored.
     */
    public void updateIMMessageSendStatusByMessageId(String messageId, int status) throws
            SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The IM message messageId is empty ：" + messageId);
        }
        ContentValues values = null;
        try {
            String whereClause = "MSGID = ?";
            values = new ContentValues();
            values.put("IM_STATE", status);
            sqliteDB().update("im_message", values, whereClause, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Builds the conversation list: one entry per session from im_message with its group name and
     * unread count, plus one leading entry summarizing the group notices. Errors are printed and
     * logged instead of thrown, so after a failure the result can be null or hold only the entries
     * built so far; on success it is never null.
     */
    public ArrayList<IMConversation> queryIMConversation() throws Exception {
        Cursor cursor = null;
        Cursor afcursor = null;
        ArrayList<IMConversation> imConversations = null;
        // Subquery aa groups kept-type messages by SESSIONID, and SQLite fills the other bare
        // columns from one row of each group; bb counts ISREAD = 0 rows per session. The LEFT
        // JOINs keep sessions that have no group row or no unread rows, leaving NAME or unread_num
        // NULL for them.
        String sql = "select aa.* , bb.unread_num from (" +
                "(select a.SESSIONID ,a.SENDER ,a.CURDATE ,a.MSGCONTENT,a.USERDATA,a.MSG_TYPE , b.NAME from (" +
                " im_message as a LEFT JOIN im_group_info as b ON a.SESSIONID = b.GROUPID)" +
                " where a.MSG_TYPE = 4 or a.MSG_TYPE = 1 or a.MSG_TYPE = 3 or a.MSG_TYPE = 5 or a.MSG_TYPE = 6" +
                " group by SESSIONID order by CURDATE DESC )as aa LEFT JOIN (select count(ISREAD) unread_num" +
                " ,SESSIONID from im_message where ISREAD = 0 " +
                "group by SESSIONID) as bb ON aa.SESSIONID = bb.SESSIONID )";

        try {
            cursor = sqliteDB().rawQuery(sql, null);
            IMConversation imConversation = null;
            if (cursor != null && cursor.getCount() > 0) {
                imConversations = new ArrayList<IMConversation>();
                while (cursor.moveToNext()) {
                    int index = cursor.getColumnIndex("SESSIONID");
                    String sessionID = cursor.getString(index);
                    index = cursor.getColumnIndex("NAME");
                    String groupName = cursor.getString(index);
                    index = cursor.getColumnIndex("CURDATE");
                    String dateCreated = cursor.getString(index);
                    index = cursor.getColumnIndex("MSGCONTENT");
                    String content = cursor.getString(index);
                    index = cursor.getColumnIndex("USERDATA");
                    String userData = cursor.getString(index);
                    index = cursor.getColumnIndex("MSG_TYPE");
                    int msgType = cursor.getInt(index);
                    index = cursor.getColumnIndex("unread_num");
                    // A NULL unread_num reads as 0 through getInt, so a session with no unread
                    // messages shows "0".
                    int unreadNum = cursor.getInt(index);
                    index = cursor.getColumnIndex("SENDER");
                    String sender = cursor.getString(index);

                    imConversation = new IMConversation();
                    imConversation.setUserData(userData);
                    imConversation.setId(sessionID);
                    imConversation.setDateCreated(dateCreated);
                    imConversation.setUnReadNum(unreadNum + "");
                    imConversation.setType(1);

                    // Session ids starting with "g" are treated as group sessions, the same prefix
                    // updateContactInfo and saveContactInfoFromDic test. isselfSend compares the
                    // sender with the account from AccountInfoManager, ignoring case.
                    boolean issession = sessionID.startsWith("g");
                    boolean isselfSend = false;
                    String myAccount = AccountInfoManager.sharedManager().userRonglianVoipAccount();
                    if (!TextUtils.isEmpty(sender)) {
                        if (!TextUtils.isEmpty(sender)) {
                            if (sender.equalsIgnoreCase(myAccount)) {
                                isselfSend = true;
                            }
                        }
                    }


                    // Without a group name, the raw session id is shown as the contact.
                    if (TextUtils.isEmpty(groupName)) {
                        imConversation.setContact(sessionID);
                    } else {
                        imConversation.setContact(groupName);
                    }

                    // For types 1, 5 and 6 the text comes from TypedMessage.parse over content and
                    // user data. In group sessions a message from another sender is prefixed with
                    // that sender's nickname and a colon, and queryNicknameOfVoip falls back to
                    // the sender id. Group "g1", sender "u2" with nickname "A" and text "hi" gives
                    // "A:hi"; the same message sent by this account gives "hi".
                    if (msgType == 1
                            || msgType == 5
                            || msgType == 6) {

                        TypedMessage typedMessage = TypedMessage.parse(content, userData);

                        if (!issession || isselfSend) {
                            imConversation.setRecentMessage(typedMessage.getMessageContent());
                        } else {
                            imConversation.setRecentMessage(queryNicknameOfVoip(sender) + ":" + typedMessage.getMessageContent());
                        }
                    } else if (msgType == 2) {
                        if (!issession || isselfSend) {
                            imConversation.setRecentMessage("[文件]");
                        } else {
                            imConversation.setRecentMessage(queryNicknameOfVoip(sender) + ":" + "[文件]");
                        }
                    } else if (msgType == 3) {
                        // Type 3 gets a fixed bracketed label instead of its content, under the
                        // same nickname prefix rule.
                        if (!issession || isselfSend) {
                            imConversation.setRecentMessage("[语音]");
                        } else {
                            imConversation.setRecentMessage(queryNicknameOfVoip(sender) + ":" + "[语音]");
                        }
                    } else if (msgType == 4) {

                        // Type 4 takes its text from the user data: Gson maps it to
                        // PFChatActivity.UserDataBean, and msg_data.message is Base64-decoded,
                        // turned into a String with the platform default charset and
                        // HTML-unescaped. When the user data, msg_data or message is empty, no
                        // recent message is set; a parse error goes to the outer catch.
                        if (!TextUtils.isEmpty(userData)) {
                            Gson gson = new Gson();
                            PFChatActivity.UserDataBean userDataBean = gson.fromJson(userData, PFChatActivity.UserDataBean.class);
                            if (userDataBean.msg_data != null) {
                                String message = userDataBean.msg_data.message;
                                if (!TextUtils.isEmpty(message)) {
                                    imConversation.setRecentMessage(StringEscapeUtils.unescapeHtml4(new String(Base64.decode(message))));
                                }
                            }
                        }

                    }
                    imConversations.add(imConversation);
                }
            }

            // group notices: invitations, applications, replies and so on
            String noticeSql = "SELECT a.*,b.unread_num FROM (select * from im_group_notice order by CURDATE desc limit 1) AS a LEFT JOIN (SELECT COUNT(*) unread_num FROM im_group_notice WHERE ISREAD = 0) AS b";
            // Subquery a is the newest notice row and b the total unread notice count; with no ON
            // clause the join pairs them into one row, or none when the notice table is empty, in
            // which case no notice entry is added.
            afcursor = sqliteDB().rawQuery(noticeSql, null);
            IMConversation afimConversation = null;
            if (afcursor != null && afcursor.getCount() > 0 && afcursor.moveToFirst()) {
                int index = afcursor.getColumnIndex("CURDATE");
                String dateCreated = afcursor.getString(index);
                index = afcursor.getColumnIndex("VERIFY_MSG");
                String content = afcursor.getString(index);
                index = afcursor.getColumnIndex("unread_num");
                int unreadNum = afcursor.getInt(index);

                // The notice summary uses the fixed id "group_nitice" and type 2, which tells it
                // apart from the type-1 session entries; its text is the VERIFY_MSG of the newest
                // notice.
                afimConversation = new IMConversation();
                afimConversation.setId("group_nitice");
                afimConversation.setContact("系统消息");
                afimConversation.setDateCreated(dateCreated);
                afimConversation.setRecentMessage(content);
                afimConversation.setType(2);
                afimConversation.setUnReadNum(unreadNum + "");

            }

            if (imConversations == null) {
                imConversations = new ArrayList<IMConversation>();
            }

            if (afimConversation != null) {
                // Inserted at index 0 so the notice summary comes before every session entry.
                imConversations.add(0, afimConversation);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryIMConversation: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (afcursor != null) {
                afcursor.close();
            }
        }
        return imConversations;
    }


    /**
     * Stores one notice row; a null notice or an empty groupId throws SQLException before writing,
     * and write failures are rethrown the same way. ID is not written here, yet
     * queryNoticeMessages reads it back and the update methods select rows by it.
     */
    public void insertNoticeMessage(IMSystemMessage imSystemMessage) throws SQLException {
        if (imSystemMessage == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty  : " +
                    imSystemMessage);
        }
        if (TextUtils.isEmpty(imSystemMessage.getGroupId())) {
            throw new SQLException("[AbstractSQLManager] notice message data id update is empty :" +
                    " " + imSystemMessage.getGroupId());
        }
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("MSGTYPE", imSystemMessage.getMessageType());
            values.put("VERIFY_MSG", imSystemMessage.getVerifyMsg());
            values.put("STATE", imSystemMessage.getState());
            values.put("GROUPID", imSystemMessage.getGroupId());
            values.put("WHO", imSystemMessage.getWho());
            values.put("ISREAD", imSystemMessage.getIsRead());
            values.put("CURDATE", imSystemMessage.getCurDate());

            sqliteDB().insert("im_group_notice", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Turns a group event object into a notice row. The message type picks the cast and the
     * fields: 401 and 407 read the proposer, 403 the inviter, 402 and 408 a reply with a confirm
     * flag, 405 a quitting member and 406 a dismissal. A type outside this set leaves groupId
     * empty, so the insert below throws and only its stack trace is printed; an instance whose
     * class does not match its type throws ClassCastException to the caller.
     */
    public void insertNoticeMessage(InstanceMsg instanceMsg, int messageType) throws SQLException {

        // The notice time is the current time from CCPUtil.getDateCreate, not a time carried by
        // the event.
        String curDate = CCPUtil.getDateCreate();
        String verifyMsg = "";
        String groupId = "";
        String who = "";
        // state starts at 2 and only types 401 and 403 set it to 1;
        // updateNoticeMessageOperationStatus can change it later.
        int state = 2;
        if (messageType == 401 ||
                messageType == 407) {
            IMProposerMsg imProposerMsg = (IMProposerMsg) instanceMsg;
            verifyMsg = imProposerMsg.getDeclared();
            groupId = imProposerMsg.getGroupId();
            who = imProposerMsg.getProposer();
            // For 407 the proposer's declared text is replaced by a fixed text naming who joined;
            // for 401 the declared text is kept and state becomes 1.
            if (messageType == 407) {
                verifyMsg = who + " 加入了群组";
            } else {
                state = 1;
            }
        } else if (messageType == 403) {
            IMInviterMsg imInviterMsg = (IMInviterMsg) instanceMsg;
            state = 1;
            groupId = imInviterMsg.getGroupId();
            verifyMsg = imInviterMsg.getDeclared();
            who = imInviterMsg.getAdmin();
        } else if (messageType == 402) {
            IMReplyJoinGroupMsg imAcceptRejectMsg = (IMReplyJoinGroupMsg) instanceMsg;
            groupId = imAcceptRejectMsg.getGroupId();
            // A confirm value of "0" selects the first fixed text and any other value the second;
            // who is then set to the admin.
            if (imAcceptRejectMsg.getConfirm().equals("0")) {
                verifyMsg = "管理员通过了您的加群请求";
            } else {
                verifyMsg = "管理员拒绝了您的加群请求";
            }
            who = imAcceptRejectMsg.getAdmin();
        } else if (messageType == 406) {
            IMDismissGroupMsg imDismissGroupMsg = (IMDismissGroupMsg) instanceMsg;
            groupId = imDismissGroupMsg.getGroupId();
            verifyMsg = "群管理员解散了群组";
        } else if (messageType == 405) {
            IMQuitGroupMsg imQuitGroupMsg = (IMQuitGroupMsg) instanceMsg;
            groupId = imQuitGroupMsg.getGroupId();
            who = imQuitGroupMsg.getMember();
            // For member "u5" the stored text is the fixed prefix, "u5" and the fixed suffix
            // joined with no separator.
            verifyMsg = "群成员" + who + "退出了群组";
        } else if (messageType == 408) {
            IMInviterJoinGroupReplyMsg replyMsg = (IMInviterJoinGroupReplyMsg) instanceMsg;
            groupId = replyMsg.getGroupId();
            who = replyMsg.getMember();
            // "0" selects a text naming the admin and the member, any other value a text naming
            // only the member; "0".equals also sends a null confirm to the second text.
            if ("0".equals(replyMsg.getConfirm())) {
                verifyMsg = "群管理员" + replyMsg.getAdmin() + " 邀请 " + who + "加入群组";
            } else {
                verifyMsg = who + "拒绝加入群组";
            }
        }
        IMSystemMessage imSystemMessage = new IMSystemMessage();
        imSystemMessage.setCurDate(curDate);
        imSystemMessage.setVerifyMsg(verifyMsg);
        imSystemMessage.setGroupId(groupId);
        imSystemMessage.setWho(who);
        imSystemMessage.setState(state);
        // Every new notice starts unread, which is what queryNoticeMessageUnreadNum and the
        // conversation summary count.
        imSystemMessage.setIsRead(0);
        imSystemMessage.setMessageType(messageType);
        try {
            insertNoticeMessage(imSystemMessage);
        } catch (SQLException execption) {
            execption.printStackTrace();
        }
    }


    /**
     * Returns all notices newest first by CURDATE, or null when there are none or the query fails,
     * a failure being only logged.
     */
    public ArrayList<IMSystemMessage> queryNoticeMessages() throws Exception {
        Cursor cursor = null;
        ArrayList<IMSystemMessage> imSystemMsgList = null;
        try {
            cursor = sqliteDB().query("im_group_notice", null, null,
                    null, null, null, "CURDATE desc");
            if (cursor != null && cursor.getCount() > 0) {
                imSystemMsgList = new ArrayList<IMSystemMessage>();
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex("ID"));
                    int imMessageType = cursor.getInt(cursor.getColumnIndex("MSGTYPE"));
                    String verifymsg = cursor.getString(cursor.getColumnIndex("VERIFY_MSG"));
                    int state = cursor.getInt(cursor.getColumnIndex("STATE"));
                    String groupId = cursor.getString(cursor.getColumnIndex("GROUPID"));
                    String who = cursor.getString(cursor.getColumnIndex("WHO"));
                    int isRead = cursor.getInt(cursor.getColumnIndex("ISREAD"));
                    String curDate = cursor.getString(cursor.getColumnIndex("CURDATE"));
                    IMSystemMessage iSystemMessage = new IMSystemMessage(id, imMessageType,
                            verifymsg, state, groupId, who, isRead, curDate);
                    imSystemMsgList.add(iSystemMessage);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryMessageSession: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return imSystemMsgList;
    }

    /**
     * count(*) always yields one row, so a successful query returns 0 or more and -1 comes back
     * only when the query fails.
     */
    public int queryNoticeMessageUnreadNum() throws Exception {
        int unreadNum = -1;
        Cursor cursor = null;
        try {
            String whereClause = "ISREAD = 0";
            String sql = "select count(*) unread_num from im_group_notice where " + whereClause;
            cursor = sqliteDB().rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("unread_num");
                    unreadNum = cursor.getInt(index);
                    return unreadNum;
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[VoiceSQLManager] querySystemUnreadNum: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return unreadNum;
    }

    /**
     * Sets ISREAD of the notice with the given ID; updateNoticeMessageRead passes 1.
     */
    public void updateNoticeMessageStatus(String messageId, int type) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The notice message ID is empty ：" + messageId);
        }
        ContentValues values = null;
        try {
            String whereClause = "ID =?";
            values = new ContentValues();
            values.put("ISREAD", type);
            sqliteDB().update("im_group_notice", values, whereClause, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Writes STATE, the operation state that insertNoticeMessage starts at 1 or 2.
     */
    public void updateNoticeMessageOperationStatus(String messageId, int type) throws SQLException {
        if (TextUtils.isEmpty(messageId)) {
            throw new SQLException("The notice message ID is empty ：" + messageId);
        }
        ContentValues values = null;
        try {
            String whereClause = "ID =?";
            values = new ContentValues();
            values.put("STATE", type);
            sqliteDB().update("im_group_notice", values, whereClause, new String[]{messageId});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    /**
     * Sets ISREAD on every notice row at once; any non-zero type brings the unread notice count to
     * 0.
     */
    public void updateAllNoticeMessageStatus(int type) throws SQLException {
        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("ISREAD", type);
            sqliteDB().update("im_group_notice", values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
    }

    public void updateNoticeMessageRead(String messageId) throws SQLException {
        updateNoticeMessageStatus(messageId, 1);
    }

    /**
     * Empties the notice table, after which queryIMConversation adds no notice entry.
     */
    public void deleteAllNoticeMessage() throws SQLException {
        try {
            sqliteDB().delete("im_group_notice", null, null);
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * True only when a row with this voip exists; a NULL voip column cannot match "voip =?", so
     * the null check on the value read back does not turn a match into false. An empty voip or a
     * query error gives false.
     */
    private boolean isContactExistOfVoip(String voip) {

        if (!TextUtils.isEmpty(voip)) {
            Cursor cursor = null;
            try {
                String whereClause = "voip =?";
                cursor = sqliteDB().query("im_contactinfo", new String[]{"voip"}, whereClause,
                        new String[]{voip}, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        int index = cursor.getColumnIndex("voip");
                        return cursor.getString(index) == null ? false : true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Updates the portrait of the voip, and the nickname only for ids starting with "g"; userId,
     * goodat and declared keep their inserted values. Returns true whenever no exception occurs,
     * even when no row matched.
     */
    public boolean updateContactInfo(IMContactInfo imContactInfo) throws SQLException {
        if (TextUtils.isEmpty(imContactInfo.voip)) {
            throw new SQLException("The IM sessionId is empty ：" + imContactInfo.voip);
        }
        ContentValues values = null;
        try {
            String whereClause = "voip =?";
            values = new ContentValues();
            values.put("portrait", imContactInfo.portraitId);
            // group entries also update their nickname
            if (imContactInfo.voip.startsWith("g"))
            {
                values.put("nickname", imContactInfo.nickname);
            }

            sqliteDB().update("im_contactinfo", values, whereClause, new String[]{imContactInfo.voip});
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
        return true;
    }


    /**
     * Returns false without writing when the voip is already stored, and true after the insert
     * call otherwise; all six columns are written only here.
     */
    public boolean insertContactInfo(IMContactInfo imContactInfo) throws SQLException {
        if (imContactInfo == null) {
            throw new SQLException("[AbstractSQLManager] The inserted data is empty : " +
                    imContactInfo);
        }

        if (isContactExistOfVoip(imContactInfo.voip)) {
            return false;
        }

        ContentValues values = null;
        try {
            values = new ContentValues();
            values.put("voip", imContactInfo.voip);
            values.put("userId", imContactInfo.userId);
            values.put("portrait", imContactInfo.portraitId);
            values.put("nickname", imContactInfo.nickname);
            values.put("goodat", imContactInfo.goodat);
            values.put("declared", imContactInfo.declared);

            sqliteDB().insert("im_contactinfo", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e.getMessage());
        } finally {
            if (values != null) {
                values.clear();
            }
        }
        return true;
    }


    /**
     * Chooses update or insert by checking for the voip first, and insertContactInfo checks again
     * itself. SQLExceptions from either path are printed and not passed on.
     */
    public void insertOrUpdateContactInfo(IMContactInfo imContactInfo) {
        if (isContactExistOfVoip(imContactInfo.voip)) {
            try {
                updateContactInfo(imContactInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            try {
                insertContactInfo(imContactInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The int userId is put into the where clause as a quoted literal, so the SQL only ever holds
     * its decimal text; 12 gives userId = '12'. Returns the first matching portrait, or 0 when
     * none matches or the query fails.
     */
    public int queryPortraitOfUserId(int userId) {
        Cursor cursor = null;
        try {
            String whereClause = "userId = '" +
                    userId + "'";
            cursor = sqliteDB().query("im_contactinfo",
                    new String[]{"portrait"}, whereClause,
                    null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("portrait");
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns 0 when the voip is unknown or the query fails, so 0 also stands for "not found".
     */
    public int queryUserIdOfVoip(String voip) {
        Cursor cursor = null;
        try {
            String whereClause = "voip = ?";
            cursor = sqliteDB().query("im_contactinfo",
                    new String[]{"userId"}, whereClause,
                    new String[]{String.valueOf(voip)}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("userId");
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    /**
     * Same lookup as queryUserIdOfVoip for the portrait column, with 0 on a miss or failure.
     */
    public int queryPortraitOfVoip(String voip) {
        Cursor cursor = null;
        try {
            String whereClause = "voip = ?";
            cursor = sqliteDB().query("im_contactinfo",
                    new String[]{"portrait"}, whereClause,
                    new String[]{String.valueOf(voip)}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("portrait");
                    return cursor.getInt(index);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    /**
     * Falls back to the voip itself when no contact row exists or the query fails, which gives
     * queryIMConversation an id to prefix messages with when no nickname is stored; a row with a
     * NULL nickname returns null.
     */
    public String queryNicknameOfVoip(String voip) {
        Cursor cursor = null;
        try {
            String whereClause = "voip = ?";
            cursor = sqliteDB().query("im_contactinfo",
                    new String[]{"nickname"}, whereClause,
                    new String[]{String.valueOf(voip)}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("nickname");
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log4Util.d("CCP_Helper", "[AbstractSQLManager] queryGroupName: " + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return voip;
    }

    /**
     * Builds a contact from one JSON object of message user data: nickname, an id under "groupId"
     * for voips starting with "g" or under "userId" otherwise, and portrait. optString gives ""
     * for an absent key, and Integer.valueOf then throws NumberFormatException out of this method.
     * Voip "u1" with {"nickname":"A","userId":"12","portrait":"3"} stores or updates u1 with
     * userId 12, portrait 3 and nickname "A".
     */
    public void saveContactInfoFromDic(JSONObject dic, String voip) {
        if (dic == null || TextUtils.isEmpty(voip)) {
            return;
        }
        String nickname = dic.optString("nickname");
        String key = "userId";
        if (voip.startsWith("g")) {
            key = "groupId";

        }

        // optString also returns a JSON number as text, so {"userId":12} parses to 12 the same as
        // {"userId":"12"}.
        int userId = Integer.valueOf(dic.optString(key));
        int portrait = Integer.valueOf(dic.optString("portrait"));
        // An empty nickname or a negative id or portrait stores nothing, so a sentinel such as -1
        // in the data leaves the stored contact unchanged.
        if (TextUtils.isEmpty(nickname) || userId < 0 || portrait < 0) {
            return;
        }

        IMContactInfo contactInfo = new IMContactInfo();
        contactInfo.userId = userId;
        contactInfo.portraitId = portrait;
        contactInfo.nickname = nickname;
        contactInfo.voip = voip;

        // Goes through insertOrUpdateContactInfo, so a voip already stored only gets its portrait
        // refreshed, plus its nickname for ids starting with "g".
        insertOrUpdateContactInfo(contactInfo);
    }

}
