/*
 * Wraps a MessageViewController attached to the activity's decor view and feeds it a Message
 * assembled from the builder's title, text and image URL. The controller is given this object so
 * it can call back: onShown relays to the optional show listener, and getOnClickListener hands
 * over the tap handler. Instances come only from Builder.build; show then delegates to the
 * controller.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The in-app banner for a new message: MessageViewController, over the given activity, showing
 * the builder's title, text and image. The show listener is called once when the banner shows,
 * the click listener when it is tapped.
 */
final class InAppNotification {

    private final MessageViewController controller;
    private final OnShowListener onShowListener;
    private final View.OnClickListener onClickListener;

    private InAppNotification(Builder builder) {
        onShowListener = builder.onShowListener;
        onClickListener = builder.onClickListener;
        // The controller sits on the decor view, so the activity must already have a window when
        // build is called.
        controller = new MessageViewController(builder.activity.getWindow().getDecorView());
        // Linked back before the message is set, so the controller can reach onShown and the click
        // listener.
        controller.setInAppNotification(this);
        try {
            // A null field put into a JSONObject removes that key rather than storing null, so
            // unset builder fields are simply absent from the message.
            controller.setMessage(new Message(new JSONObject()
                    .put("title", builder.title)
                    .put("text", builder.text)
                    .put("card_image_url", builder.imageUrl)));
        } catch (JSONException e) {
            // Any JSONException while building the payload or the Message is made unchecked, so
            // build declares no exception.
            throw new IllegalStateException(e);
        }
    }

    protected void show() {
        controller.show();
    }

    void onShown() {
        // With no show listener set, showing produces no callback.
        if (onShowListener != null) onShowListener.onShow(this);
    }

    View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    interface OnShowListener {
        void onShow(InAppNotification inAppNotification);
    }

    /**
     * Only the activity is required; every other field may stay null.
     */
    static final class Builder {
        private final Activity activity;
        private String title;
        private String text;
        private String imageUrl;
        private OnShowListener onShowListener;
        private View.OnClickListener onClickListener;

        Builder(Activity activity) {
            this.activity = activity;
        }

        Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        Builder setText(String text) {
            this.text = text;
            return this;
        }

        Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        Builder setOnShowListener(OnShowListener listener) {
            this.onShowListener = listener;
            return this;
        }

        Builder setOnClickListener(View.OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        InAppNotification build() {
            return new InAppNotification(this);
        }
    }
}
