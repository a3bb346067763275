/*
 * Covers an activity with a full-screen overlay holding a background image and a horizontal
 * progress bar, fills the bar over a fixed time, then fades the overlay out and removes it.
 * Showing starts from onCreate, or from cmsStarted when its flag allows it. Hiding starts when the
 * timer ends or from either start-interstitial callback, and all of these go through hideLoading.
 * The isShowing and isHiding flags allow only one overlay and one hide sequence at a time, and
 * clearAll resets both. CMSMain.loadingStarted and CMSMain.loadingHidden mark the start and end of
 * the overlay.
 */
package com.myapplication.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.myapplication.R;

public class LoadingManager {

    final private String TAG = "loading_manager_tag";

    /**
     * Extra size multiplier of 1, 1.5 or 2 set by setScreenSizeAndScale and applied by dipToPixels
     * on top of the screen density.
     */
    private float scale;

    /**
     * Elapsed milliseconds counted by the timer: each tick adds loadingTick, so 7000 ms at 20 ms
     * per tick takes 350 ticks to reach loadingDuration.
     */
    private int pStatus = 0;
    /**
     * Timer length in milliseconds, and also the bar's maximum once startAnimationOfProgress runs,
     * so progress is measured in milliseconds.
     */
    private int loadingDuration = 7000;
    private int loadingTick = 20;

    private CountDownTimer loadingTimer;

    private ProgressBar progressBar;
    private ImageView loadingBackGroundPreview;
    private RelativeLayout loadingContainerR;

    private Bitmap bmp;

    private String cmsStartInterstitialActionID;

    private Activity activity;

    /**
     * True from the start of hideLoading until clearAll, so a second hide request, such as the
     * timer ending after a callback has already begun hiding, is ignored.
     */
    private boolean isHiding = false;
    private boolean isShowing = false;
    private boolean isShowLoadingAfterCMSRestartEnabled = false;

    private ViewGroup activityRootView;

    /**
     * Screen size in pixels, set each time an overlay is built and used to scale the background
     * bitmap.
     */
    public static float WIDTH;
    public static float HEIGHT;
    private double inches;

    private static LoadingManager mLoadingManagerInstance;

    private LoadingManager() {
        isHiding = false;
        isShowing = false;
        isShowLoadingAfterCMSRestartEnabled = false;
    }

    public static LoadingManager getInstance() {
        if (mLoadingManagerInstance == null) {
            mLoadingManagerInstance = new LoadingManager();
        }
        return mLoadingManagerInstance;
    }

    /**
     * Stores the flag and shows the overlay only when the flag is true; when it is false, nothing
     * is shown or reported.
     */
    public void cmsStarted(Activity activity, String cmsStartInterstitialActionID, boolean isShowLoadingAfterCMSRestartEnabled) {
        this.isShowLoadingAfterCMSRestartEnabled = isShowLoadingAfterCMSRestartEnabled;
        if (this.isShowLoadingAfterCMSRestartEnabled) {
            showLoading(activity, cmsStartInterstitialActionID);
        }
    }

    public void onCreate(Activity activity, String cmsStartInterstitialActionID) {
        showLoading(activity, cmsStartInterstitialActionID);
    }

    /**
     * Records the activity and action ID even when no overlay is built, so later hide callbacks
     * use the latest ones. With a network and no overlay up, it builds and attaches the overlay
     * and starts the timer. With a network and an overlay already up, it does nothing more.
     */
    private void showLoading(Activity activity, String cmsStartInterstitialActionID) {
        this.activity = activity;
        this.cmsStartInterstitialActionID = cmsStartInterstitialActionID;

        if (CMSHelperFunctions.isNetworkAvailable(activity) && !isShowing) {
            isShowing = true;
            setScreenSizeAndScale(activity);
            loadingContainerR = new RelativeLayout(activity);
            loadingContainerR.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Setting a click listener, even null, makes the view clickable, so the overlay takes
            // taps instead of the views beneath it.
            loadingContainerR.setOnClickListener(null);
            loadingContainerR.setOnTouchListener(null);
            loadingContainerR.setTag(TAG);

            loadingBackGroundPreview = new ImageView(activity);
            loadingBackGroundPreview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loadingBackGroundPreview.setScaleType(ImageView.ScaleType.FIT_XY);
            loadingBackGroundPreview.setOnClickListener(null);
            loadingBackGroundPreview.setOnTouchListener(null);

            progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);

            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            // 30 dp scaled by density and by scale: for example, density 3 with scale 1 gives 90
            // px, and scale 2 doubles that.
            final int marginBottomInPixels = dipToPixels(activity, 30);
            progressParams.setMargins(0, 0, 0, marginBottomInPixels);
            progressBar.setLayoutParams(progressParams);

            int marginLeftRightInPixels = dipToPixels(activity, 20);

            progressBar.setPadding(marginLeftRightInPixels, 0, marginLeftRightInPixels, 0);
            progressBar.setIndeterminate(false);
            // The maximum of 100 is replaced by loadingDuration when the timer starts.
            progressBar.setMax(100);
            progressBar.setProgress(0);
            progressBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.loading_style_horizontal));

            progressBar.setOnClickListener(null);
            progressBar.setOnTouchListener(null);

            loadingContainerR.addView(loadingBackGroundPreview);
            loadingContainerR.addView(progressBar);
            // The overlay is added as the last child of the activity's layout root, which is the
            // first child of android.R.id.content. The cast requires that root to be a ViewGroup.
            activityRootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            activityRootView.addView(loadingContainerR);

            // The height is known only after layout. Posting the work lets the bar be pinned to
            // the bottom by absolute Y, measured from the overlay's height.
            progressBar.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setY(loadingContainerR.getHeight() - progressBar.getHeight() - marginBottomInPixels);
                }
            });

            CMSMain.loadingStarted();

            // Background choice: the drawable loading_splash if the app has one, else android_v,
            // else plain black. getIdentifier returns 0 when a name is absent.
            if (loadingBackGroundPreview != null) {
                if (activity != null && activity.getResources().getIdentifier("loading_splash", "drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("loading_splash");
                } else if (activity != null && activity.getResources().getIdentifier("android_v", "drawable", activity.getPackageName()) != 0) {
                    loadResourceToImageView("android_v");
                } else {
                    loadingBackGroundPreview.setBackgroundColor(Color.BLACK);
                }
            }
            startAnimationOfProgress();
        } else if (!CMSHelperFunctions.isNetworkAvailable(activity)) {
            // With no network nothing is shown, and loadingHidden is reported right away without a
            // matching loadingStarted.
            CMSMain.loadingHidden();
        }
    }

    /**
     * Decodes the named drawable and scales it by the larger of the width and height ratios, so it
     * covers the screen in both directions. For a 1080x1920 screen and a 540x1080 image, scaleX is
     * 2 and scaleY is about 1.78, so 2 is used and the bitmap becomes 1080x2160.
     */
    private void loadResourceToImageView(String name) {
        bmp = BitmapFactory.decodeResource(activity.getResources(), activity.getResources().getIdentifier(name, "drawable", activity.getPackageName()));
        if (bmp != null) {
            float scaleX = WIDTH / bmp.getWidth();
            float scaleY = HEIGHT / bmp.getHeight();
            float finalScale = Math.max(scaleX, scaleY);
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * finalScale), (int) (bmp.getHeight() * finalScale), true);
            loadingBackGroundPreview.setImageBitmap(bmp);
        } else {
            loadingBackGroundPreview.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Resets pStatus to 0 and uses loadingDuration as the maximum, so each tick moves the bar by
     * loadingTick milliseconds. When the timer ends and no hide is already under way, the overlay
     * hides as if no interstitial were available.
     */
    private void startAnimationOfProgress() {
        if (progressBar != null && loadingContainerR != null) {
            progressBar.setMax(loadingDuration);
            pStatus = 0;
            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {

                public void onTick(long millisUntilFinished) {
                    pStatus = pStatus + loadingTick;
                    if (pStatus <= loadingDuration) {
                        if (progressBar != null) {
                            progressBar.setProgress(pStatus);
                        }
                    }
                }

                public void onFinish() {
                    if (!isHiding) {
                        hideLoading(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Start interstitial is ready: the overlay hides and then the interstitial is shown.
     */
    public void startInterstitialAvaiableForActionID() {
        hideLoading(true);
    }

    public void startInterstitialUnavaiableForActionID() {
        hideLoading(false);
    }


    /**
     * Cancels the timer, then animates the bar from its current value to the maximum over 300 ms.
     * When that animation ends, an available interstitial is shown first and the overlay fades 500
     * ms later; otherwise the fade starts at once. loadingHidden is reported at that same moment,
     * before the fade finishes. If there is no progress bar, only the fade runs and loadingHidden
     * is not reported.
     */
    private void hideLoading(final boolean isInterstitialLoaded) {
        if (!isHiding) {
            isHiding = true;
            if (loadingTimer != null) {
                loadingTimer.cancel();
            }

            if (progressBar != null) {
                int from = progressBar.getProgress();
                final ValueAnimator animator = ValueAnimator.ofInt(from, progressBar.getMax());
                animator.setDuration(300);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animator.removeAllListeners();

                        if (isInterstitialLoaded) {
                            CMSMain.showStartInterstitialForActionID(activity, cmsStartInterstitialActionID);
                            new CountDownTimer(500, 100) {
                                public void onTick(long millisUntilFinished) {
                                }

                                public void onFinish() {
                                    animateLoadingContainer();
                                }
                            }.start();
                        } else {
                            animateLoadingContainer();
                        }
                        CMSMain.loadingHidden();


                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int value = (int) animation.getAnimatedValue();
                        progressBar.setProgress(value);
                    }
                });
                animator.start();
            } else {
                animateLoadingContainer();
            }
        }
    }

    /**
     * Fades the overlay to transparent over 300 ms. Both the end path and the cancel path call
     * clearAll, so the overlay is removed even when the fade is interrupted.
     */
    private void animateLoadingContainer() {
        if (loadingContainerR != null) {
            loadingContainerR.animate().alpha(0f).setDuration(300).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view's property animator keeps its listener for later animate() calls,
                    // so the listener is cleared here so that clearAll doesn't run again on a
                    // later animation.
                    loadingContainerR.animate().setListener(null);
                    clearAll();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    clearAll();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    /**
     * Hides the overlay, recycles its bitmap, detaches the overlay if its tag is still found under
     * the root, and resets both flags so the next show request can build a new overlay.
     */
    private void clearAll() {
        loadingContainerR.setOnClickListener(null);
        loadingContainerR.setOnTouchListener(null);
        loadingContainerR.setVisibility(View.GONE);

        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
        // Looks the root up again from the stored activity if it was never set.
        if (activityRootView == null) {
            activityRootView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        }
        if (activity != null && activityRootView != null) {
            if (activityRootView.findViewWithTag(TAG) != null) {
                activityRootView.removeView(loadingContainerR);
            }
        }
        isHiding = false;
        isShowing = false;
    }

    /**
     * Sets the static WIDTH, HEIGHT and scale. Diagonal inches = pixel diagonal / dpi; for example
     * 1080x1920 at 480 dpi is about 4.6 inches, which gives scale 1.
     */
    public void setScreenSizeAndScale(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        inches = (Math.sqrt(Math.pow(metrics.widthPixels, 2) + Math.pow(metrics.heightPixels, 2))) / (metrics.densityDpi);
        scale = 1;

        // scale becomes 2 above 9 inches and 1.5 above 6 inches; phones use 1. dipToPixels applies
        // the density itself.
        if (inches > 9) {
            scale = scale * 2;
        } else if (inches > 6) {
            scale = (float) (scale * 1.5);
        } else {
            scale = 1;
        }
    }

    /**
     * Converts dp to pixels using the screen density, then multiplies by scale and rounds: 20 dp
     * at density 2 with scale 1.5 gives 20 × 2 × 1.5 = 60 px.
     */
    private int dipToPixels(Context context, float dimensionDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(scale * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp, metrics));
    }
}
