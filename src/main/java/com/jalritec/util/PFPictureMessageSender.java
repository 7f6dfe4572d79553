/*
 * Sends a picture as a group instant message in two stages: upload the local image file, then send
 * the message carrying the uploaded attachment id. sendPicturemessage reads path and size from the
 * picture JSON, strips the picture entry from the user data, and queues a SenderTask on a
 * two-thread pool, returning a local message id or null at once. The task uploads the file's bytes
 * through the qiniu UploadManager; its completion callback rewrites the picture JSON and sends the
 * message. The local id ties the stages to the message row in CCPSqliteManager; failures set that
 * row's status to 2 and broadcast NOTIFICATION_PICUTRE_MESSAGE with an error code.
 */
package com.jalritec.util;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.jalritec.model.im.ImageInfo;
import com.jalritec.qiniu.Conf;
import com.jalritec.ychmusic.MusicApplication;
import com.jalritec.ychmusic.activity.PFPublishActivity;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.almefen.demo.sqlite.CCPSqliteManager;
import com.almefen.demo.ui.CCPHelper;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PFPictureMessageSender {

    /**
     * Codes carried in the errorCode extra of the picture-message broadcast.
     */
    public static final int PictureMessageErrorCodeSuccess = 921;

    public static final int  PictureMessageErrorCodePictureFailed = 733;
    public static final int  PictureMessageErrorCodeMessageFailed = 706;

    private static final String TAG = "PFPictureMessageSender";

    /**
     * Created on the first getInstance call and shared afterwards, along with its thread pool.
     */
    private static PFPictureMessageSender instance;
    /**
     * With two threads, at most two uploads run at once; further tasks wait in the pool's queue.
     */
    ExecutorService pool = Executors.newFixedThreadPool(2);//创建一个线程池

    public static PFPictureMessageSender getInstance(){
        if(instance == null){
            instance = new PFPictureMessageSender();
        }
        return instance;
    }

    public PFPictureMessageSender() {

    }





    /**
     * The pool calls the Thread's run method on one of its own threads, which runs the task; the
     * Thread object itself is never started.
     */
    public void queenTask(SenderTask task){
        final Thread t = new Thread(task);
        pool.execute(t);
    }

    public String sendPicturemessage(final String groupId,  final String pictureData, final String userData){

        // Local id made of a prefix and the current time in milliseconds; it names the message row
        // until the server id replaces it.
        String messageId = CCPSqliteManager.getLocalPictureUnuploadPrefix() + System.currentTimeMillis();

        String path = null;
        String width = null;
        String height = null;
        Gson gson = new Gson();

        // Example: pictureData {"img_info":{"path":"/sdcard/a.jpg","width":800,"height":600}}
        // gives path "/sdcard/a.jpg", width "800" and height "600". A JSON error leaves path null,
        // which the next check turns into a null return.
        if(pictureData != null){
            try {
                JSONObject obj = new JSONObject(pictureData);
                ImageInfo bean = gson.fromJson(obj.getJSONObject("img_info").toString(),ImageInfo.class);
                path = bean.getPath();
                width = bean.getWidth() + "";
                height = bean.getHeight() + "";

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else{
            Log.i(TAG, "parame error: " + pictureData);
        }

        // If any required input is missing, nothing is queued and the caller gets null instead of
        // an id.
        if(groupId == null ||  userData == null ||
                messageId == null || path == null || pictureData == null){
            Log.i(TAG, "parame error: ");
            messageId = null;
        }else{

            //删除meta
            String sendUserData = userData;
            // User data that is not valid JSON is sent unchanged; valid JSON loses only its
            // picture key.
            try {
                JSONObject obj = new JSONObject(userData);
                if(obj.has("picture")){
                    obj.remove("picture");
                    sendUserData = obj.toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            SenderBean b = new SenderBean();
            b.groupId = groupId;
            b.userData = sendUserData;
            b.pictureData = pictureData;
            b.messageId = messageId;
            b.path = path;
            b.width = width;
            b.height = height;

            queenTask(new SenderTask(b));
        }

        return messageId;
    }

    static class SenderBean{
        String groupId;
        String userData;
        String pictureData;
        String messageId;
        String path;
        String width;
        String height;

        /**
         * Adds the uploaded id to img_info and drops its local path. Example:
         * {"img_info":{"path":"/x.jpg","width":800}} with attach "42" becomes img_info holding
         * width 800 and id "42", without path. On a JSON error pictureData is left as it was.
         */
        public void updateAttachmentId(String attach){
            JSONObject obj = null;
            try {
                obj = new JSONObject(pictureData);
                JSONObject pic = obj.getJSONObject("img_info");
                pic.put("id", attach);
                if(pic.has("path")){
                    pic.remove("path");
                }
                obj.remove("img_info");
                obj.put("img_info", pic);
                pictureData = obj.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on a pool thread; it only starts the upload, and the rest of the send continues in the
     * upload's completion callback.
     */
    static class SenderTask implements Runnable{
        SenderBean param;
        private UploadManager uploadManager;

        /**
         * Attachment id parsed from the upload response, then written into the picture JSON.
         */
        int attachmentId;
        public SenderTask(SenderBean param) {
            this.param = param;
        }

        void uploadPicture() {

            // Uploads with MIME type image/jpeg and CRC checking turned on.
            UploadOptions opt = new UploadOptions(null,"image/jpeg",true,null,null);

            Log.i("qiniu", "workImagePath = " + param.path);
            String filename = "";
            String token = Conf.getToken(filename);
            File file = new File(param.path);
            if (file.exists()) {
                Log.i("qiniu", "record File Exists");
            }

            // The whole file is read into memory and uploaded as a byte array under a token from
            // Conf.
            byte data[] = PFPublishActivity.getBytesFromFile(file);
            uploadManager = Conf.uploadManager();
            uploadManager.put(data, null, token,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                            Log.i("qiniu",responseInfo.toString());
                            // On success the response's id is parsed as an integer, written into
                            // the picture JSON, and the message is sent from this callback.
                            if (responseInfo.isOK()) {
                                Log.i("qiniu", jsonObject.toString());
                                attachmentId =  Integer.valueOf(jsonObject.optString("id"));
                                param.updateAttachmentId(attachmentId + "");
                                sendMessage();
                            } else {
                                // A failed upload broadcasts PictureMessageErrorCodePictureFailed
                                // and marks the message row with status 2.
                                notifySendResult(param.messageId,PictureMessageErrorCodePictureFailed);
                                try {
                                    CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(param.messageId, 2);
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, opt);
        }

        /**
         * sendInstanceMessage returns the server message id or null. A non-null id replaces the
         * local id on the stored message; null broadcasts PictureMessageErrorCodeMessageFailed and
         * sets status 2.
         */
        void sendMessage(){
            String result = CCPHelper.getInstance().getDevice()
                    .sendInstanceMessage(param.groupId, param.pictureData, null, param.userData);
            if (result != null) {
                try {
                    CCPSqliteManager.getInstance().updateIMMessageMessageIdBySessionId(param.messageId, result);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                notifySendResult(param.messageId,PictureMessageErrorCodeMessageFailed);
                try {
                    CCPSqliteManager.getInstance().updateIMMessageSendStatusByMessageId(param.messageId, 2);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Broadcasts through the application context, so receivers match on the action and read
         * errorCode and messageId.
         */
        void notifySendResult(String messageId, int error){
            Intent intent = new Intent("NOTIFICATION_PICUTRE_MESSAGE");
            intent.putExtra("errorCode",error);
            intent.putExtra("messageId", messageId);
            MusicApplication.shareInstance().sendBroadcast(intent);
        }

        @Override
        public void run() {
            uploadPicture();
        }
    }
}
