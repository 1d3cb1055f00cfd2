/*
 * Bridges calls from the C# side of a Unity app, as its own log text says, to native promotion,
 * square and GDPR helpers, turning results into int codes or callbacks. Most methods first bind
 * the relevant helper singleton to UnityPlayer.currentActivity and then delegate, so the helper
 * always acts on the activity Unity currently shows. Every method except RaiseError wraps its work
 * in a catch that logs the stack trace, forwards it to the static errorCallback and rethrows, so
 * the caller still sees the failure. ShowPromotion settles GDPR state before it loads any
 * promotion.
 */
package com.veldanix.promotion.Unity3d;

import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import com.veldanix.promotion.GDPROptInStatus;
import com.veldanix.promotion.GdprHelper;
import com.veldanix.promotion.Promotion;
import com.veldanix.promotion.PromotionActivity;
import com.veldanix.promotion.Square;
import com.veldanix.promotion.SquareHelper;
import com.veldanix.promotion.Utils;
import com.unity3d.player.UnityPlayer;

public class Unity3dHelper
{
    /**
     * Receiver for formatted exception reports from every wrapper here; while null, errors are
     * only logged and rethrown.
     */
    public static Unity3dHelper.OnErrorCallback errorCallback;

    /*
        PROMOTION METHODS
     */
    public static void ShowPromotion(final IntResultCallback callback, final SimpleCallback promoClosedCallback)
    {
        try
        {
            Log.d("PromoSDKUnityHelper", "ShowPromotion called from C#.");
            // These diagnostic logs call the GDPR wrappers, which rebind the helper's activity
            // before the decision below reads the same status again.
            Log.d("PromoSDKUnityHelper", "Is GDPR Country : " + (IsVeldanixCountryGdpr() ? "True" : "False"));
            Log.d("PromoSDKUnityHelper", "GDPR Optin status : " + GDPROptInStatus.FromValue(IsVeldanixGdprOptin()).toString());
            Log.d("PromoSDKUnityHelper", "Package name : " + UnityPlayer.currentActivity.getPackageName() + ".promotion");

            final IntResultCallback finalCallback = callback;

            // The GDPR flow runs only while the stored opt-in status still equals the first-launch
            // value; any other status goes straight to loading.
            if (IsVeldanixGdprOptin() == GDPROptInStatus.GDPR_FIRST_LAUNCH.GetValue())
            {
                // In a GDPR country the consent window replaces the promotion entirely: the
                // callback gets the accepted or refused code and the method returns without
                // loading.
                if (IsVeldanixCountryGdpr())
                {
                    OpenVeldanixGdprWindow(new BoolResultCallback()
                    {
                        @Override
                        public void OnResult(boolean value)
                        {
                            if (value)
                            {
                                finalCallback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_ACCEPTED.GetValue());
                            }
                            else
                            {
                                finalCallback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                            }
                        }
                    });
                    return;
                }
                else
                {
                    // Outside GDPR countries the status is recorded so later calls skip this
                    // branch; the callback receives the refused code here and then a second code
                    // from the load result below.
                    SetNotGDPRCountry();
                    callback.OnResult(PromotionResultEnum.__PROMOTION_GDPR_REFUSED.GetValue());
                }
            }

            // Load outcome and close event reach C# through separate callbacks: the result
            // callback reports whether the promotion loaded with or without video, and
            // promoClosedCallback fires when the promotion activity closes.
            Promotion.loadAndShow(UnityPlayer.currentActivity, new Promotion.PromotionLoadCallback()
            {
                @Override
                public void OnPromotionLoaded(boolean isVideo)
                {
                    Log.d("PromoSDKUnityHelper", "video loaded " + isVideo);

                    if (!isVideo)
                    {
                        finalCallback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                    }
                    else
                    {
                        finalCallback.OnResult(PromotionResultEnum.PROMOTION_LOADED_WITH_VIDEO.GetValue());
                    }
                }

                @Override
                public void OnPromotionFailedToLoad(PromotionLoadError error)
                {
                    Log.d("PromoSDKUnityHelper", "error " + error);

                    // Only these two error values map to result codes; any other value is only
                    // logged and the result callback is not invoked.
                    switch (error)
                    {
                        case ALREADY_IN_PROGRESS: {
                            finalCallback.OnResult(PromotionResultEnum.PROMOTION_FAILED_ALREADY_IN_PROGRESS.GetValue());
                            break;
                        }
                        case UNDEFINED_ERROR: {
                            finalCallback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                            break;
                        }
                    }
                }
            }, new PromotionActivity.PromotionClosedCallback()
            {
                @Override
                public void OnCallback()
                {
                    promoClosedCallback.OnCallback();
                }
            });
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /*
        SQUARE METHODS
     */
    public static void SetSquareTransform(float x, float y, float width, float height, float rotation)
    {
        // Inputs are fractions of the real screen size, which includes system bars, and are
        // truncated to whole pixels; for example x = 0.25 on a 1080-pixel-wide screen gives 270,
        // and height = 0.1 on 1920 pixels gives 192. Rotation passes through unscaled.
        try
        {
            Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
            Point screenSize = new Point();
            display.getRealSize(screenSize);

            int pixelX = (int)(screenSize.x * x);
            int pixelY = (int)(screenSize.y * y);
            int pixelWidth = (int)(screenSize.x * width);
            int pixelHeight = (int)(screenSize.y * height);

            // These values are written at error level, so they show even when lower log levels are
            // filtered out.
            Log.e("PromoNativeSDK", "NormalizedX : " + x);
            Log.e("PromoNativeSDK", "NormalizedY : " + y);
            Log.e("PromoNativeSDK", "NormalizedWidth : " + width);
            Log.e("PromoNativeSDK", "NormalizedHeight : " + height);
            Log.e("PromoNativeSDK", "Screen SizeX : " + screenSize.x);
            Log.e("PromoNativeSDK", "Screen SizeY : " + screenSize.y);
            Log.e("PromoNativeSDK", "Square PixelX : " + pixelX);
            Log.e("PromoNativeSDK", "Square PixelY : " + pixelY);
            Log.e("PromoNativeSDK", "Square PixelWidth : " + pixelWidth);
            Log.e("PromoNativeSDK", "Square PixelHeight : " + pixelHeight);
            Log.e("PromoNativeSDK", "Square Rotation : " + rotation);

            // The activity is set before the transform so the square helper measures and places
            // the view in the current activity.
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().SetSquareTransform(
                    pixelX, pixelY, pixelWidth, pixelHeight, rotation);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void FetchSquare(final SimpleCallback onLoadCallback)
    {
        try
        {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().FetchSquare(UnityPlayer.currentActivity, new Square.OnSquareLoadedCallback()
            {
                @Override
                public void OnSquareLoaded(Square.OnSquareLoadedCallback.SquareLoadResult result)
                {
                    // A failed load is silent: the callback fires for any other result, and a null
                    // callback is allowed.
                    if (result != Square.OnSquareLoadedCallback.SquareLoadResult.LOAD_FAILED &&  onLoadCallback != null)
                        onLoadCallback.OnCallback();
                }
            });
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void ShowSquare()
    {
        try
        {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            SquareHelper.GetInstance().ShowSquare();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static void RemoveSquare()
    {
        try
        {
            SquareHelper.GetInstance().SetActivity(UnityPlayer.currentActivity);
            // Removing goes through DestroySquare, so a later ShowSquare presumably needs a fresh
            // FetchSquare first.
            SquareHelper.GetInstance().DestroySquare();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /*
        OTHER METHODS
     */
    public static String GetCrossPromoURL()
    {
        try
        {
            // The current app's package name is appended as the app query parameter, so each game
            // gets its own cross-promotion page.
            return "http://www.crosspromo.example/crosspromo/interstitiel_android.php?app=" + Utils.getPackageName(UnityPlayer.currentActivity);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /*
        GDPR METHODS
     */
    public static int IsVeldanixGdprOptin()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            // Returns the status enum's int value so C# can compare it with the same
            // GDPROptInStatus values that ShowPromotion checks.
            return GdprHelper.getInstance().IsVeldanixGdprOptin().GetValue();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Private because only ShowPromotion calls it, when the first-launch status meets a non-GDPR
     * country.
     */
    private static void SetNotGDPRCountry()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().SetNotGDPRCountry();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    public static boolean IsVeldanixCountryGdpr()
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            return GdprHelper.getInstance().IsVeldanixCountryGdpr();
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * The callback gets true or false from the helper's window; ShowPromotion maps that to the
     * GDPR accepted or refused code.
     */
    public static void OpenVeldanixGdprWindow(final BoolResultCallback callback)
    {
        try
        {
            GdprHelper.getInstance().setActivity(UnityPlayer.currentActivity);
            GdprHelper.getInstance().OpenVeldanixGdprWindow(callback);
        }
        catch (Exception e)
        {
            RaiseError("Native SDK Unhandled Exception !\n" + e.getMessage() + "\nStacktrace : \n" + Log.getStackTraceString(e));
            throw e;
        }
    }

    private static void RaiseError(final String error)
    {
        Log.e("PromoNativeSDK", "Raising Error : " + error);
        // The field is copied to a local first, so a concurrent reset to null between the check
        // and the call cannot cause a NullPointerException.
        OnErrorCallback currentCallback = errorCallback;
        if (currentCallback != null)
            currentCallback.OnError(error);
    }

    /**
     * Set through errorCallback to receive each error message, which holds the exception message
     * and its full stack trace.
     */
    public interface OnErrorCallback
    {
        void OnError(String error);
    }
}
