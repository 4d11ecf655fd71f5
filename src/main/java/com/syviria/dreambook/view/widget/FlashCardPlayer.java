package com.syviria.dreambook.view.widget;

import android.os.Handler;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.FlashCardsActivity;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Audio;

/**
 * Runs the question loop of a "listen" or "look" flash card. The card's own sound plays first;
 * when it ends the prompt asks the child to pick the answer; when the prompt ends a timer waits
 * for a tap, and if none comes the card's sound is played again and the loop repeats. Each step
 * is moved on by advance(), which the activity calls when the sound of the current step ends.
 */
public class FlashCardPlayer {

    private static final int STEP_IDLE = 0;
    private static final int STEP_CARD_AUDIO = 1;
    private static final int STEP_PROMPT = 2;
    private static final int STEP_WAITING = 3;

    /**
     * How long the player waits for an answer before asking again.
     */
    private static final long ANSWER_TIMEOUT = 10 * 1000;

    private FlashCardsActivity activity;
    private Audio audio;
    private int step = STEP_IDLE;
    private Handler handler = new Handler();

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (audio != null && step == STEP_WAITING && !activity.isFinishing()) {
                step = STEP_CARD_AUDIO;
                activity.playAudio(audio);
            }
        }
    };

    /**
     * The card's sound is already playing when the player is made, so it starts at that step.
     */
    public FlashCardPlayer(FlashCardsActivity activity, Audio audio) {
        this.activity = activity;
        this.audio = audio;
        this.step = STEP_CARD_AUDIO;
    }

    public Audio getAudio() {
        return audio;
    }

    /**
     * Switches to another card's sound. With playPrompt false that sound is just starting, so
     * the loop waits for it to end; with true it has already ended, so the prompt follows now.
     */
    public void start(Audio audio, boolean playPrompt) {
        cancelTimer();
        this.audio = audio;
        if (playPrompt) {
            playCardPrompt();
        } else {
            step = STEP_CARD_AUDIO;
        }
    }

    /**
     * Runs the loop again from the prompt, after the card's sound has ended.
     */
    public void replay() {
        playCardPrompt();
    }

    /**
     * Moves to the step after the one whose sound just ended: the prompt after the card's sound,
     * then the wait for an answer.
     */
    public void advance() {
        if (audio == null) {
            return;
        }
        switch (step) {
            case STEP_CARD_AUDIO:
                playCardPrompt();
                break;
            case STEP_PROMPT:
            case STEP_WAITING:
                step = STEP_WAITING;
                handler.removeCallbacks(timeoutTask);
                handler.postDelayed(timeoutTask, ANSWER_TIMEOUT);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the question again, as after a wrong answer. Cards other than listen and look have no
     * prompt and leave the loop idle.
     */
    public void playCardPrompt() {
        cancelTimer();
        if (audio == null || activity.isFinishing()) {
            return;
        }
        int prompt;
        if (activity.getCardType() == MXRConstant.CARD_TYPE.LISTEN) {
            prompt = R.raw.card_listen;
        } else if (activity.getCardType() == MXRConstant.CARD_TYPE.LOOK) {
            prompt = R.raw.card_look;
        } else {
            step = STEP_IDLE;
            return;
        }
        step = STEP_PROMPT;
        activity.playAudio(prompt);
    }

    public void cancelTimer() {
        handler.removeCallbacks(timeoutTask);
    }

    /**
     * Forgets the card, so the next track-event sound starts a new loop.
     */
    public void clear() {
        cancelTimer();
        audio = null;
        step = STEP_IDLE;
    }
}
