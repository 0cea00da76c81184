package com.nortedor.util.game;

import com.nortedor.api.ForceUpdateException;
import com.nortedor.api.serivce.ContentService;

/**
 * Contains common methods
 */
public class GameInitializer {

	public enum Status {
		OUT_OF_SYNC,
		FAILED_TO_GET_QUESTIONS,
		USER_NOT_SUBSCRIBED,
		USER_SUSPENDED,
		FORCE_UPDATE,
		VERIFY_FACEBOOK_EMAIL,
		GAME_MISSING, // required game
		OK
	}

	protected InitListener mInitListener;

	public GameInitializer(InitListener listener) {
		mInitListener = listener;
	}

	/** Checks the local and server times and if everything is fine then
	 * <code>onServerTimeChecked</code> will be called */
	protected void checkServerTimer() {
		// The callback passes a Boolean that may be null; null counts as failure, like false.
		ContentService.checkServerParams((ok, exception) -> {
			if (ok != null && ok) {
				onServerTimeChecked();
			} else { //out of sync or forced update
				// Only a ForceUpdateException maps to FORCE_UPDATE; any other failure, including
				// no exception, is reported as OUT_OF_SYNC.
				mInitListener.onInitFailed(
					(exception instanceof ForceUpdateException) ? Status.FORCE_UPDATE : Status.OUT_OF_SYNC);
			}
		});
	}

	/** Entry point */
	public void init() {
		checkServerTimer();
	}

	/**
	 * Hook for subclasses; does nothing here, so a plain GameInitializer never reports a result
	 * after a good time check.
	 */
	protected void onServerTimeChecked() {

	}

	public interface InitListener {
		/**
		 * This method is triggered on init errors
		 */
		void onInitFailed(Status status);

		/** Init finished, quiz is built with correct questions and everything is ready */
		void onInitFinished(Object initObject);
	}

}
