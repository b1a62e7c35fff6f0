/*
 * Plays a list of animations on one view one after another. It registers itself as the listener of
 * each animation it starts. Each end callback advances index and starts the next animation. After
 * the last one ends, it notifies the optional outer listener once.
 */
package com.norvovik.powergrasp;

import android.view.View;
import android.view.animation.Animation;

import java.util.List;

/**
 * A sequence of animations which can be started on a view in turn.
 */
class CompoundAnimation implements Animation.AnimationListener {
  private boolean finished;
  private int index;
  private List animations;
  private View view;
  private Animation.AnimationListener listener;

  private void playCurrentAnimation() {
    Animation animation = (Animation) animations.get(index);
    animation.setAnimationListener(this);
    view.startAnimation(animation);
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
    // Does nothing.
  }

  @Override
  public void onAnimationStart(Animation animation) {
    // Does nothing.
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Once finished is set, further end callbacks are ignored, so the outer listener is not
    // notified twice.
    if (!finished) {
      ++index;
      if (index >= animations.size()) {
        if (listener != null) {
          listener.onAnimationEnd(animation);
        }
        finished = true;
      } else {
        playCurrentAnimation();
      }
    }
  }
}
