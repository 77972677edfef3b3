/*
 * Shows a banner in an application panel window pinned to the top of the owner view's window and
 * fills it with a Message's title, text and optional thumbnail. setVisible(true) attaches the
 * window, or first downloads the thumbnail on a background task and then calls itself again. It
 * also schedules a delayed dismiss and registers a configuration receiver, which repositions the
 * banner while it is shown. setMessage and setInAppNotification must be called before show or
 * setVisible(true), because those paths dereference both without null checks. All handler
 * messages, animations and window changes run on the thread that created the controller.
 */
package com.belmenia.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenia.R;
import com.belmenia.sdk.vendor.SwipeDismissTouchListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

final class MessageViewController
{
    private static final String TAG = "MessageViewController";

    /**
     * Because this is constant true, every setVisible(true) call that finds the owner's window
     * token restarts the dismiss timer.
     */
    private static final boolean AUTO_DISMISS_MESSAGE_VIEW = true;

    /**
     * In milliseconds: the banner hides itself 5 seconds after the latest visible call or
     * configuration change.
     */
    private static final int MESSAGE_VIEW_TIMEOUT = 5000;

    /**
     * These are the 'what' codes dispatched by ViewHandler.handleMessage.
     */
    private static final int MSG_POST_CONFIGURATION_CHANGED = 2;
    private static final int MSG_DISMISS_MESSAGE_VIEW = 3;
    private static final int MSG_POST_SET_VISIBLE = 4;


    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so the
     * controller must be built on a Looper thread such as the main thread.
     */
    private final Handler mHandler = new ViewHandler(this);
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final View mOwnerView;
    private final FrameLayout mContainer;
    private final int[] mOwnerViewRawLocation = new int[2];
    /**
     * This is a scratch buffer reused by refreshPositioningVariables so repositioning allocates no
     * array.
     */
    private final int[] mTempIntArray = new int[2];
    private final IntentFilter mConfigurationChangedFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    

    /**
     * The Runnable is created once and reused, so setVisible(false) can cancel it with
     * removeCallbacks if it has not run yet.
     */
    private Runnable mPostedVisibleInitializer;
    /**
     * This becomes true only when the view is actually added, not while a thumbnail download is in
     * flight.
     */
    private boolean mIsVisible;

    private WindowManager.LayoutParams mContainerLayoutParams;

    private Message message = null;
    private InAppNotification inAppNotification = null;
    /**
     * The thumbnail stays null until the download finishes; after a failed fetch it holds a 1x1
     * placeholder.
     */
    private Bitmap thumbnailBitmap = null;

    /**
     * This flag keeps register and unregister paired, because registering twice or unregistering
     * an unregistered receiver would be an error.
     */
    private boolean isReceiverRegistered = false;

    private final BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (mIsVisible)
            {
                // Remove any pending messages and post another one right away
                // to immediately handle this event (and keep it in order)
                mHandler.removeMessages(MSG_POST_CONFIGURATION_CHANGED);
                mHandler.sendEmptyMessage(MSG_POST_CONFIGURATION_CHANGED);
            }
        }
    };

    /**
     * Throws IllegalArgumentException when the owner has no context or no application context,
     * then builds the container once for reuse across shows.
     */
    public MessageViewController(View ownerView)
    {
        if (ownerView.getContext() == null)
        {
            throw new IllegalArgumentException("MessageView's parent must have a valid context");
        }

        // The application context is used for the window manager, inflation and the receiver, so
        // none of them holds the activity.
        mContext = ownerView.getContext().getApplicationContext();
        if (mContext == null)
        {
            throw new IllegalArgumentException("Unable to get ApplicationContext from parent view");
        }

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        mOwnerView = ownerView;

        mContainer = createContainer();
    }

    private FrameLayout createContainer()
    {
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT);
        // Not focusable leaves key input with the app window, and not touch modal lets touches
        // outside the banner reach the windows behind it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
         | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
         | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
         | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.gravity = Gravity.TOP;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A panel window needs the owner's window token, which setVisible copies into lp.token
        // before the first addView.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.format = PixelFormat.TRANSLUCENT;

        mContainerLayoutParams = lp;
        
        final FrameLayout container = new FrameLayout(mContext);
        
        // This measures GONE children too, so hiding the thumbnail does not leave other children
        // unmeasured.
        container.setMeasureAllChildren(true);
                
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated into the container, so getChildAt(0) is the layout root that the
        // animations and swipe listener act on.
        inflater.inflate(R.layout.carnival_view_message, container);
        
        return container;
    }

    private void formatContainerWithMessage(View container, final Message msg)
    {
        TextView titleView = (TextView) container.findViewById(R.id.titleTextView);
        TextView contentView = (TextView) container.findViewById(R.id.bodyTextView);
        Button viewMessageButton = (Button) container.findViewById(R.id.interactionButton);
        ImageView thumbnailView = (ImageView) container.findViewById(R.id.thumbnailImageView);

        // With a null msg only the swipe listener is installed, and the views keep whatever they
        // last showed.
        if (msg != null)
        {
            titleView.setText(msg.getTitle());
            contentView.setText(msg.getText());


            // A tap goes to the click listener of the InAppNotification that shows this banner.
            viewMessageButton.setOnClickListener(inAppNotification.getOnClickListener());

            // When no thumbnail is available the image view is removed from layout, so the text
            // can use its space.
            if (thumbnailBitmap == null)
            {
                thumbnailView.setVisibility(View.GONE);
            } else
            {
                thumbnailView.setImageBitmap(formatThumbnail(thumbnailBitmap));
            }
        }

        // The listener moves the layout root but is attached to the button below, so a swipe that
        // starts on the button drags the whole banner.
        SwipeDismissTouchListener swipeDismissTouchListener = new SwipeDismissTouchListener(mContainer.getChildAt(0), null, new SwipeDismissTouchListener.DismissCallbacks()
        {
            @Override
            public boolean canDismiss(Object token)
            {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token)
            {
                // Hiding the container at once avoids a flash before the posted removal runs.
                // mIsVisible stays true, so the pending dismiss later calls setVisible(false),
                // which unregisters the receiver and finds no window token to remove.
                mContainer.setVisibility(View.GONE);

                Handler handler = new Handler();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The token check skips removeView when the container is already detached.
                        if (mContainer.getWindowToken() != null)
                        mWindowManager.removeView(mContainer);
                    }
                });
            }
        });
        // The touch listener is installed only on API 12 and later; older devices get no swipe
        // dismissal.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            viewMessageButton.setOnTouchListener(swipeDismissTouchListener);
        }
    }

    /**
     * Copies the bitmap through a rounded-rectangle mask using SRC_IN, so only pixels inside the
     * filled shape survive.
     */
    private Bitmap formatThumbnail(Bitmap bitmap)
    {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
        bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // With the px unit the value passes through unchanged, so the corner radius is 3 pixels on
        // every density.
        final float roundPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
                mContext.getResources().getDisplayMetrics());

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The mask is 50 pixels wider than the bitmap. For a 100x100 image the shape spans 0..150,
        // so its right corners fall outside the 100-pixel output and only the left corners appear
        // rounded.
        final RectF rectF = new RectF(0f, 0f, bitmap.getWidth() + 50, bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps each source pixel at the alpha already drawn there, so the grey fill serves
        // only as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Showing needs the owner's window token. Without it the show is deferred once through
     * MSG_POST_SET_VISIBLE, and ViewHandler drops that retry if the token is still missing.
     */
    public void setVisible(boolean visible)
    {
        boolean changingVisibility = false;
        
        if (visible)
        {
            if (mOwnerView.getWindowToken() == null)
            {
                // The hasMessages check keeps repeated calls from queuing more than one deferred
                // retry.
                if (!mHandler.hasMessages(MSG_POST_SET_VISIBLE))
                {
                    mHandler.sendEmptyMessage(MSG_POST_SET_VISIBLE);
                }

                return;
            } else if (AUTO_DISMISS_MESSAGE_VIEW)
            {
                dismissControlsDelayed(MESSAGE_VIEW_TIMEOUT);
            }
        }
        
        // Repeated calls with the current state only refresh the timer, so a second show while
        // shown does not add the view twice.
        changingVisibility = (mIsVisible != visible);
        
        if (changingVisibility)
        {
            if (visible)
            {
                if (mContainerLayoutParams.token == null)
                {
                    mContainerLayoutParams.token = mOwnerView.getWindowToken();
                }

                // Requires a non-null message whose getImageURL() is non-null. An empty URL skips
                // the download and shows the banner without a thumbnail.
                if (thumbnailBitmap == null && !message.getImageURL().isEmpty())
                {
                    //Get imagebitmap then call again
                    new AsyncTask<Void, Void, Bitmap>()
                    {
                        protected Bitmap doInBackground(Void... params)
                        {
                            URL url;
                            Bitmap bitmap;
                            try
                            {
                                url = new URL(message.getImageURL());
                                // This blocking fetch runs on the AsyncTask worker, off the thread
                                // that owns the views.
                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                InputStream input = connection.getInputStream();
                                bitmap = BitmapFactory.decodeStream(input);
                                if (bitmap == null)
                                {
                                    throw new IOException("The thumbnail does not decode as an image");
                                }

                            } catch (IOException e)
                            {
                                Log.e("Carnival", "IO Error loading message thumbnail:" + e.getLocalizedMessage());
                                // A 1x1 placeholder keeps thumbnailBitmap non-null after a failed
                                // fetch or decode, so the re-entry below takes the add-view branch
                                // instead of fetching again.
                                bitmap = Bitmap.createBitmap(1, 1, Config.ALPHA_8); //Create empty bitmap
                            }
                            return bitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result)
                        {
                            // Runs on the UI thread. Storing the bitmap first makes the re-entry
                            // below take the add-view branch; the re-entry also restarts the 5
                            // second timer, so the timeout counts from after the download.
                            thumbnailBitmap = result;
                            setVisible(true);
                        }

                    }.execute();
                } else //Otherwise add the view and populate it
                {
                    // addView must come before formatting, because the swipe listener and the
                    // initializer act on the attached container.
                    mWindowManager.addView(mContainer, mContainerLayoutParams);
                    formatContainerWithMessage(mContainer, message);

                    // This callback must be posted to our main queue handler
                    // so add it to our handler Looper
                    if (mPostedVisibleInitializer == null)
                    {
                        mPostedVisibleInitializer = new Runnable()
                        {
                            public void run()
                            {
                                // Positioning is posted rather than run inline so the owner's size
                                // and location can be read from the queue.
                                refreshPositioningVariables();

                                Animation animationSlideInLeft = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_in_left);
                                if (animationSlideInLeft != null)
                                {
                                    final View view = mContainer.getChildAt(0);
                                    animationSlideInLeft.setDuration(250);

                                    if (view != null)
                                        view.startAnimation(animationSlideInLeft);
                                }
                            }
                        };
                    }

                    mHandler.post(mPostedVisibleInitializer);

                    // The receiver is registered only while shown, so configuration broadcasts are
                    // handled only then.
                    if (!isReceiverRegistered)
                    {
                        mContext.registerReceiver(mConfigurationChangedReceiver, mConfigurationChangedFilter);
                        isReceiverRegistered = true;
                    }

                    mIsVisible = true;
                }
            }
            else
            {
                // Unregistering comes first so no configuration message is queued during the
                // slide-out.
                if (isReceiverRegistered)
                {
                    mContext.unregisterReceiver(mConfigurationChangedReceiver);
                    isReceiverRegistered = false;
                }

                Animation animationSlideOutRight = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
                if (animationSlideOutRight != null)
                {
                    animationSlideOutRight.setDuration(250);
                    Animation.AnimationListener animationSlideOutRightListener = new Animation.AnimationListener()
                    {
                        public void onAnimationStart(Animation animation) {}
                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationEnd(Animation animation)
                        {
                            // Removal is posted instead of done inside onAnimationEnd, so the
                            // window is not detached while the animation callback is still
                            // running.
                            Handler handler = new Handler();
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mContainer.getWindowToken() != null)
                                    mWindowManager.removeView(mContainer);
                                }
                            });
                        }
                    };

                    // Set the listener
                    animationSlideOutRight.setAnimationListener(animationSlideOutRightListener);

                    View view = mContainer.getChildAt(0);
                    if (view != null)
                        view.startAnimation(animationSlideOutRight);
                }
                else
                {
                    // Without an animation the view is removed at once, with the same token check
                    // guarding against a detached container.
                    if (mContainer.getWindowToken() != null)
                    mWindowManager.removeView(mContainer);
                }

                // This cancels a queued initializer, so a hide that quickly follows a show does
                // not reposition or animate a detached view.
                mHandler.removeCallbacks(mPostedVisibleInitializer);
                mIsVisible = false;
            }
        }
    }

    /**
     * Polls every 50 ms, with no limit, until the owner has a window token; the show listener
     * is told only on the call that shows the view.
     */
    public void show()
    {
        if (mOwnerView.getWindowToken() != null)
        {
            setVisible(true);
            // onShown runs right after setVisible returns, which may be before the view is added
            // when a thumbnail is still downloading.
            inAppNotification.onShown();
        }else
        {
            //Poll to make sure you can add to the Window Manager
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                protected Void doInBackground(Void... params)
                {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                protected void onPostExecute(Void result)
                {
                    show();
                    super.onPostExecute(result);
                }
            };

            task.execute();
        }
    }

    private void dismissControlsDelayed(int msDelay)
    {
        // Clearing any pending dismiss first means only the latest request counts, so each call
        // pushes the deadline back.
        mHandler.removeMessages(MSG_DISMISS_MESSAGE_VIEW);
        mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_VIEW, msDelay);
    }
    
    /**
     * Reads the platform dimen "status_bar_height". When it is not found the identifier is 0 and
     * the 64-pixel fallback is used.
     */
    public int getStatusBarHeight(Context ctx) {
    	int result = 64;
    	int resourceId = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
    	if (resourceId > 0) {
    		result = ctx.getResources().getDimensionPixelSize(resourceId);
    	}
    	return result;
    } 
    
    private void refreshPositioningVariables()
    {
        if (mOwnerView.getWindowToken() == null)
        {
            // Can't position the container without the owner's window token
            return;
        }

        // This overrides the MATCH_PARENT width from createContainer, so the banner matches the
        // owner view's width.
        final int containerWidth = mOwnerView.getWidth();

        int containerOwnerYOffset = getStatusBarHeight(mOwnerView.getContext());

        
        mOwnerView.getLocationOnScreen(mOwnerViewRawLocation);
        
        final int[] ownerViewWindowLoc = mTempIntArray;
        mOwnerView.getLocationInWindow(ownerViewWindowLoc);
        mContainerLayoutParams.x = ownerViewWindowLoc[0];
        mContainerLayoutParams.width = containerWidth;

        // The banner sits below the status bar, offset by the owner's position in its window. For
        // a 72-pixel status bar and an owner at window y 0, y becomes 72.
        mContainerLayoutParams.y = containerOwnerYOffset + ownerViewWindowLoc[1];
        // While hidden only the params change, and the next addView applies them.
        if (mIsVisible)
        {
            mWindowManager.updateViewLayout(mContainer, mContainerLayoutParams);
        }
    }

    /**
     * A configuration change restarts the 5 second timeout and recomputes the size and position
     * for the new orientation or screen.
     */
    private void onPostConfigurationChanged()
    {
        dismissControlsDelayed(MESSAGE_VIEW_TIMEOUT);
        refreshPositioningVariables();
    }

    private static class ViewHandler extends Handler
    {
        /**
         * A weak reference lets delayed messages, such as the 5 second dismiss, outlive the
         * controller without keeping it reachable; messages for a collected controller are
         * ignored.
         */
        WeakReference<MessageViewController> viewControllerWeakReference;

        public ViewHandler(MessageViewController messageViewController)
        {
            viewControllerWeakReference = new WeakReference<MessageViewController>(messageViewController);
        }

        @Override
        public void handleMessage(android.os.Message msg)
        {
            if (viewControllerWeakReference.get() != null)
            {
                MessageViewController controller = viewControllerWeakReference.get();
                switch (msg.what)
                {
                    case MSG_POST_CONFIGURATION_CHANGED:
                        controller.onPostConfigurationChanged();
                        break;
                    case MSG_DISMISS_MESSAGE_VIEW:
                        controller.setVisible(false);
                        break;
                    case MSG_POST_SET_VISIBLE:
                        // The token is checked again here, so a deferred show that still has no
                        // window is dropped rather than re-posted.
                        if (controller.mOwnerView.getWindowToken() != null)
                        {
                            controller.setVisible(true);
                        }
                        break;
                }
            }
        }

    }

    public Message getMessage()
    {
        return message;
    }
    /**
     * Must be set before showing, because setVisible reads message.getImageURL() without a null
     * check.
     */
    public void setMessage(Message message)
    {
        this.message = message;
    }
    /**
     * Must be set before showing, because formatContainerWithMessage and show call into it without
     * a null check.
     */
    public void setInAppNotification(InAppNotification inAppNotification)
    {
        this.inAppNotification = inAppNotification;
    }
}
