package com.belvoto.transfer.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/** Once the transfer list is up, hides what it covers: the radar and the host photo. */
public class TransferListAnimatorListener extends AnimatorListenerAdapter {
	private final MainLayout layout;

	public TransferListAnimatorListener(MainLayout layout) {
		this.layout = layout;
	}

	/**
	 * Also runs when the animator is cancelled, since cancel ends it too; the views are hidden
	 * either way.
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		layout.radarView.setVisibility(View.GONE);
		layout.centerPhotoView.setVisibility(View.GONE);
	}
}
