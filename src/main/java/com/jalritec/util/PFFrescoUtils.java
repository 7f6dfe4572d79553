/*
 * Loads images into InstrumentedDraweeView through Fresco, either plainly or clipped to a
 * chat-bubble shape. URL variants parse the string into a Uri, and attachment-id variants first
 * build a square image URL from a dimension resource via PFInterface.imageAttachmentUrl, so every
 * entry point ends in loadImageWithUri or loadBubbleImageWithUri. Those two build an ImageRequest,
 * wrap it in a controller that takes over the view's previous controller and keeps its listener,
 * and set it on the view. The bubble path adds a postprocessor that reshapes each decoded bitmap
 * with BitmapUtils.bubbleClip.
 */
package com.jalritec.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.fresco.sample.instrumentation.InstrumentedDraweeView;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.jalritec.api.PFInterface;
import com.jalritec.ychmusic.R;

public class PFFrescoUtils {

    /**
     * Selects which side the bubble's pointer is clipped on.
     */
    public enum BubbleDirection{
        Bubble_Right,
        Bubble_Left
    }


    public static void loadBubbleImageWithUri(Uri uri, final BubbleDirection dirction, InstrumentedDraweeView draweeView, final Activity context){
        // BasePostprocessor's two-bitmap process copies the bitmap it is given into the
        // destination, so passing the clipped bitmap makes the displayed image the bubble-shaped
        // one. Left maps to shape 0 and right to shape 1 in bubbleClip.
        Postprocessor bubbleProcessor = new BasePostprocessor(){
            @Override
            public void process(Bitmap destBitmap, Bitmap sourceBitmap) {
                super.process(destBitmap,dirction == BubbleDirection.Bubble_Left? BitmapUtils.bubbleClip(context,sourceBitmap,0):BitmapUtils.bubbleClip(context,sourceBitmap,1));
            }
        };
        ImageRequest imageRequest =
                ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setPostprocessor(bubbleProcessor)
                        .build();

        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        DraweeController controller = builder
                .setImageRequest(imageRequest)
                .setOldController(draweeView.getController())
                .setControllerListener(draweeView.getListener())
                .setAutoPlayAnimations(false)
                .build();
        draweeView.setController(controller);
    }

    public static void loadBubbleImageWithUrl(String url, final BubbleDirection dirction, InstrumentedDraweeView draweeView, final Activity context){
        loadBubbleImageWithUri(Uri.parse(url),dirction,draweeView,context);
    }

    public static void loadBubbleImageIconWithAttachmentId(String attachmentId, final BubbleDirection dirction, InstrumentedDraweeView draweeView, final Activity context){
        // Dimension resources are converted to pixels and truncated to int; the same value is used
        // for width and height, so the requested image is square.
        int photoW = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        // The attachment id and requested size are turned into a download URL by PFInterface.
        String url = PFInterface.imageAttachmentUrl(attachmentId, new  PFInterface.Size(photoW,photoW));
        loadBubbleImageWithUrl(url, dirction, draweeView, context);
    }



    public static void loadImageWithUri(Uri uri, InstrumentedDraweeView draweeView, final Activity context){

        ImageRequest imageRequest =
                ImageRequestBuilder
                        .newBuilderWithSource(uri).build();
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        DraweeController controller = builder
                .setImageRequest(imageRequest)
                .setOldController(draweeView.getController())
                .setControllerListener(draweeView.getListener())
                .setAutoPlayAnimations(true)
                .build();
        draweeView.setController(controller);
    }

    public static void loadImageWithUrl(String url, InstrumentedDraweeView draweeView, final Activity context){
        loadImageWithUri(Uri.parse(url),draweeView,context);
    }

    public static void loadImageBannerWithAttachmentId(String attachmentId, InstrumentedDraweeView draweeView, final Activity context){
        // Banners use their own dimension resource; the request is still square, photoW by photoW.
        int photoW = (int) context.getResources().getDimension(R.dimen.photo_banner_size_normal);
        String url = PFInterface.imageAttachmentUrl(attachmentId, new  PFInterface.Size(photoW, photoW));
        loadImageWithUrl(url,draweeView,context);
    }
    public static void loadImageIconWithAttachmentId(String attachmentId, InstrumentedDraweeView draweeView, final Activity context){
        // Same icon-size request as the bubble icon loader, without the clipping.
        int photoW = (int) context.getResources().getDimension(R.dimen.photo_vactor_size_normal);
        String url = PFInterface.imageAttachmentUrl(attachmentId, new  PFInterface.Size(photoW,photoW));
        loadImageWithUrl(url,draweeView,context);
    }
}
