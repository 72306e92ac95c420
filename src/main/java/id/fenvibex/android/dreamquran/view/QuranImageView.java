package id.fenvibex.android.dreamquran.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The page image. PageQuranFragment raises click and long click from its own touch listener;
 * this view only lets the reader drop a long press still waiting to fire.
 */
public class QuranImageView extends AppCompatImageView {

    public QuranImageView(Context context) {
        super(context);
    }

    public QuranImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuranImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void cancelLongClick() {
        cancelLongPress();
        setPressed(false);
    }
}
