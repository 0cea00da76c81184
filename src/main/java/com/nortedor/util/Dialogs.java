/*
 * Builds and shows AlertDialogs with the brand's style and keeps each dialog shown through custom
 * or show in a static list, so dismissAll can close them together. Every public entry point ends
 * in custom or show. Both first require a non-null context that is not a finishing or destroyed
 * activity, and otherwise show nothing. Entries are not removed when a dialog closes itself; they
 * stay until dismissAll or remove. showRatingDialogChain links three dialogs: a No/Yes enjoy
 * prompt that leads to either a feedback prompt or a rating prompt.
 */
package com.nortedor.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nortedor.R;
import com.nortedor.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class Dialogs
{
	/**
	 * Holds shown dialogs until they are cleared. Because the list is static, it also keeps their
	 * contexts reachable until then.
	 */
	private static List<Dialog> sDialogs = new ArrayList<>();

	/**
	 * Dismisses only dialogs that are still showing and whose context is valid, so dialogs of
	 * destroyed activities are dropped without calling dismiss. The list is emptied in every case.
	 */
	public static void dismissAll()
	{
		for(Dialog dialog : sDialogs)
		{
			if(dialog != null && dialog.isShowing() &&
					CommonUtil.isContextValid(dialog.getContext()))
			{
				dialog.dismiss();
			}
		}

		sDialogs.clear();
	}

	@SuppressWarnings("unused")
	public static void error(Context context,
							 String message)
	{
		custom(context, CommonUtil.getString(R.string.error_title), message,
				null,
				CommonUtil.getString(R.string.ok),
				null,
				null);
	}

	/**
	 * The negative button has no listener, so pressing it just closes the dialog. confirmPolite
	 * differs only in the negative label.
	 */
	public static void confirm(Context context,
							   String message,
							   DialogInterface.OnClickListener yesClickListener)
	{
		custom(context, null, message,
				CommonUtil.getString(R.string.no_way),
				CommonUtil.getString(R.string.yes), null, yesClickListener);
	}

	public static void confirmPolite(Context context,
									 String message,
									 DialogInterface.OnClickListener yesClickListener)
	{
		custom(context, null, message,
				CommonUtil.getString(R.string.no),
				CommonUtil.getString(R.string.yes), null, yesClickListener);
	}

	public static void message(Context context, String message)
	{
		custom(context, null, message, null, CommonUtil.getString(R.string.ok), null, null);
	}

	@SuppressWarnings("SameParameterValue")
	public static void custom(Context context,
							  String title,
							  String message,
							  String negativeText,
							  String positiveText,
							  DialogInterface.OnClickListener negativeClickListener,
							  DialogInterface.OnClickListener positiveClickListener)
	{
		custom(context, title, message, negativeText, positiveText, negativeClickListener,
				positiveClickListener, null);
	}

	/**
	 * Dialogs are not cancelable, so a back press or an outside touch does nothing and the user
	 * must press a button. A null or empty label leaves that button out, and an empty title or
	 * message is not set.
	 */
	@SuppressWarnings("WeakerAccess")
	public static void custom(Context context,
							  String title,
							  String message,
							  String negativeText,
							  String positiveText,
							  DialogInterface.OnClickListener negativeClickListener,
							  DialogInterface.OnClickListener positiveClickListener,
							  View customView)
	{
		if(checkContext(context))
		{
			AlertDialog.Builder builder = createDefault(context);

			builder.setCancelable(false);

			if(!TextUtils.isEmpty(title))
			{
				builder.setTitle(title);
			}
			if(!TextUtils.isEmpty(message))
			{
				builder.setMessage(message);
			}

			if(!TextUtils.isEmpty(negativeText))
			{
				if(negativeClickListener != null)
				{
					builder.setNegativeButton(negativeText, negativeClickListener);
				}
				else
				{
					builder.setNegativeButton(negativeText, null);
				}
			}

			if(!TextUtils.isEmpty(positiveText))
			{
				if(positiveClickListener != null)
				{
					builder.setPositiveButton(positiveText, positiveClickListener);
				}
				else
				{
					builder.setPositiveButton(positiveText, null);
				}
			}

			if(customView != null)
			{
				builder.setView(customView);
			}

			// Recorded directly instead of through add, with the same effect.
			sDialogs.add(builder.show());
		}
	}

	/**
	 * Checks the context once up front; custom checks it again each time a later dialog in the
	 * chain opens.
	 */
	public static void showRatingDialogChain(Context context)
	{
		if(!checkContext(context))
		{
			return;
		}

		showEnjoyDialog(context);
	}

	private static void showEnjoyDialog(Context context)
	{
		// No leads to showWhatsWrongDialog and Yes to showGiveRatingDialog. Both listeners capture
		// context, and custom re-checks it before the next dialog appears.
		custom(context, null,
				CommonUtil.getString(R.string.rating_enjoy_message),
				CommonUtil.getString(R.string.no),
				CommonUtil.getString(R.string.yes),
				(di, i) -> showWhatsWrongDialog(context),
				(di, i) -> showGiveRatingDialog(context));
	}

	private static void showWhatsWrongDialog(Context context)
	{
		confirmPolite(context, CommonUtil.getString(R.string.rating_whats_wrong_message),
				(di, ii) ->
				{
					try
					{
						// Starting the feedback activity fails when no app handles the intent; a
						// toast reports that instead.
						context.startActivity(IntentUtil.getFeedbackIntent(context));
					}
					catch(Exception e)
					{
						L.w(e);

						Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private static void showGiveRatingDialog(Context context)
	{
		confirmPolite(context, CommonUtil.getString(R.string.rating_give_rating),
				(di, ii) ->
				{
					try
					{
						// If the store intent cannot be launched, the store page is opened in a
						// browser through PLAY_URL instead.
						context.startActivity(IntentUtil.getPlayStoreIntent());
					}
					catch(Exception e)
					{
						context.startActivity(IntentUtil.getBrowserIntent(CommonUtil.PLAY_URL));
					}
				});
	}

	@SuppressWarnings("unused")
	public static void confirmNotification(Context context, String message,
										   DialogInterface.OnClickListener calendarListener,
										   DialogInterface.OnClickListener localNotificationListener)
	{
		// Goes through show, so the dialog is tracked and skipped for an invalid context. Unlike
		// custom, it leaves the dialog cancelable.
		show(createDefault(context)
				.setMessage(message)
				.setPositiveButton(CommonUtil.getString(R.string.add_to_calendar), calendarListener)
				.setNegativeButton(CommonUtil.getString(R.string.local_notification), localNotificationListener)
				.setNeutralButton(CommonUtil.getString(R.string.no), null));
	}

	@SuppressWarnings("unused")
	public static void confirmCalendarNotification(Context context, String message,
												   DialogInterface.OnClickListener calendarListener)
	{
		show(createDefault(context)
				.setMessage(message)
				.setPositiveButton(CommonUtil.getString(R.string.add_to_calendar), calendarListener)
				.setNegativeButton(CommonUtil.getString(R.string.no), null));
	}

	public static void forceUpdate(Context context)
	{
		custom(context,
				CommonUtil.getString(R.string.warning_title),
				CommonUtil.getString(R.string.error_force_update),
				null,
				CommonUtil.getString(R.string.open_play_store),
				null,
				(dialogInterface, i) ->
				{
					try
					{
						context.startActivity(IntentUtil.getPlayStoreIntent());
					}
					catch(Exception e)
					{
						L.w(e);

						Toast.makeText(context, R.string.error_no_activity_found, Toast.LENGTH_SHORT).show();
					}

					// Only when shown from SplashActivity does this finish the whole task, after
					// the store launch attempt, whether or not the launch succeeded.
					if(context instanceof SplashActivity)
					{
						((SplashActivity) context).finishAffinity();
					}
				});
	}

	public static void animationScaleWarning(Context context)
	{
		message(context, CommonUtil.getString(R.string.animation_scale_warning_message));
	}

	public static AlertDialog.Builder createDefault(Context context)
	{
		// Brand LN gets the dark dialog style; every other brand gets the default one.
		return new AlertDialog.Builder(context, Brand.get() == Brand.LN ? R.style.Dialog_Dark : R.style.Dialog);
	}

	/**
	 * Returns null without showing anything when the builder is null or its context is invalid.
	 */
	public static Dialog show(AlertDialog.Builder builder)
	{
		Dialog dialog = null;

		if(builder != null && checkContext(builder.getContext()))
		{
			dialog = builder.show();
			add(dialog);
		}

		return dialog;
	}

	@SuppressWarnings("WeakerAccess")
	public static void add(Dialog dialog)
	{
		sDialogs.add(dialog);
	}

	/**
	 * Callers that dismiss a tracked dialog themselves can drop it here, so the list does not hold
	 * it until dismissAll.
	 */
	public static void remove(Dialog dialog)
	{
		sDialogs.remove(dialog);
	}

	private static boolean checkContext(Context context)
	{
		return CommonUtil.isContextValid(context);
	}
}
