/*
 * Implements a rotary volume knob. Dragging a finger around the knob's centre turns the volume
 * angle, a quick short tap fires the click listener, and the view paints a ring of level
 * indicators plus a rotated pointer. onTouchEvent turns each touch position into an angle measured
 * clockwise from straight down. It passes the change since the previous event to addCurrentVolume,
 * which clamps the angle to 1..maxAngle, notifies the volume listener and requests a redraw.
 * onDraw reads currentAngle to light the indicators, rotate the pointer and fire the radio on/off
 * callbacks when the angle crosses 5 degrees.
 */
package com.zaldevel.radio_jan.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldevel.radio_jan.R;
import com.zaldevel.radio_jan.utils.Utils;
import com.zaldevel.radio_jan.widgets.listeners.OnRadioOnOffListener;
import com.zaldevel.radio_jan.widgets.listeners.OnVolumeChangeListener;

public class SoundWidgetView extends View {

    /**
     * Volume as a knob angle in degrees; addCurrentVolume keeps it within 1..maxAngle, but
     * setValue stores whatever it is given and does not redraw.
     */
    private float currentAngle = 0;

    /**
     * Angle of the previous touch event, used to turn finger movement into a change in angle.
     */
    private int startAngle = 0;

    private boolean isEnabled = true;

    private Bitmap pointerBitmap = null;
    private Bitmap backgroundBitmap = null;
    private Bitmap backgroundBitmapPressed = null;
    private int pointerWidth = 0;
    private int pointerHeight = 0;
    private Bitmap volumeStatusIconOff = null;
    private Bitmap volumeStatusIconOn = null;
    private Bitmap radioStatusIconOff = null;
    private Bitmap radioStatusIconOn = null;
    private Bitmap bgCircle = null;
    private Bitmap currentBackgroundBitmap = null;

    private Paint bitmapPaint = null;


    /**
     * Last on/off state that was reported, so each radio callback fires once per crossing rather
     * than on every frame.
     */
    private boolean isVolumeOn = false;

    /**
     * Slots around the ring, 30 degrees apart; slot 0 holds the radio icon and slots 1 to 11 hold
     * the volume icons.
     */
    private int radioButtonCount = 12;

    /**
     * Height by which the radio icon exceeds a volume icon. The knob centre's y, (height -
     * topOffset)/2, is raised by half of this.
     */
    private int topOffset = 0;

    private OnVolumeChangeListener listener = null;
    private OnRadioOnOffListener radioOnOffListener = null;


    private long lastEventTime = 0;
    private OnClickListener onClickListener = null;

    private int maxAngle = 335;

    /**
     * Gap of 10dp between the lower edge of the circle and the ring of icons.
     */
    private int volumePointerDistances = 0;
    private Point startPoint = new Point();

    public SoundWidgetView(Context context) {
        super(context);
        init();
    }

    public SoundWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SoundWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

        volumePointerDistances = (int) Utils.convertDpToPixel(10f, getContext());

        volumeStatusIconOff = BitmapFactory.decodeResource(getResources(), R.drawable.volume_button_off);
        volumeStatusIconOn = BitmapFactory.decodeResource(getResources(), R.drawable.volume_button_on);
        radioStatusIconOff = BitmapFactory.decodeResource(getResources(), R.drawable.off_button_off);
        radioStatusIconOn = BitmapFactory.decodeResource(getResources(), R.drawable.off_button_on);
        bgCircle = BitmapFactory.decodeResource(getResources(), R.drawable.bg_circle);

        backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bg);
        backgroundBitmapPressed = BitmapFactory.decodeResource(getResources(), R.drawable.volume_bg_pressed);
        currentBackgroundBitmap = backgroundBitmap;

        bitmapPaint = new Paint();

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        pointerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.volume_pointer);
        pointerWidth = pointerBitmap.getWidth();
        pointerHeight = pointerBitmap.getHeight();

        topOffset = (radioStatusIconOff.getHeight() - volumeStatusIconOff.getHeight());
    }

    public void setValue(float angle) {
        currentAngle = angle;
    }

    public void setOnVolumeChangeListener(OnVolumeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Takes over View's click handling: the listener is stored here and called from onTouchEvent
     * instead.
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnRadioOnOffListener(OnRadioOnOffListener radioOnOffListener) {
        this.radioOnOffListener = radioOnOffListener;
    }

    /**
     * When false, onTouchEvent returns false and the view ignores touches; drawing is unaffected.
     */
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setPointerBitmap(Bitmap pointerBitmap) {
        this.pointerBitmap = pointerBitmap;
        this.pointerWidth = pointerBitmap.getWidth();
        this.pointerHeight = pointerBitmap.getHeight();
    }

    public float getMaxAngle() {

        return maxAngle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!isEnabled) {
            return false;
        }


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            currentBackgroundBitmap = backgroundBitmapPressed;
            lastEventTime = System.currentTimeMillis();
            invalidate();

            startPoint.x = (int) event.getX();
            startPoint.y = (int) event.getY();

        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            currentBackgroundBitmap = backgroundBitmap;
            long now = System.currentTimeMillis();
            // A tap counts as a click only if it is released within 300ms and within 10px of the
            // press point (squared distance under 100).
            boolean isMoved = Math.pow((startPoint.x - event.getX()), 2) + Math.pow((startPoint.y - event.getY()), 2) >= 100;
            if (now - lastEventTime < 300 && !isMoved) {
                if (onClickListener != null) {
                    onClickListener.onClick(this);
                }
            }
            lastEventTime = 0;
        }

        float x = event.getX();
        float y = event.getY();

        // map the touch position to an angle around the knob centre
        double dx = x - getWidth() / 2;
        // dy is positive above the centre, so atan(dx/dy) yields -90..90 degrees, and the four
        // branches below spread that to 0..360.
        double dy = (getHeight() - topOffset) / 2 - y;
        int baseAngle = (int) (Math.atan(dx / dy) * 180.0 / Math.PI);
        int angle = 0;


        // The quadrants run clockwise from straight down: lower-left 0..90, upper-left 90..180,
        // upper-right 180..270, lower-right 270..360. With the centre at (100,100), a touch at
        // (50,150) gives 45, and a touch at (150,50) gives 180+45 = 225. A point exactly on either
        // centre line matches no branch and keeps angle 0.
        if (x > getWidth() / 2 && y < (getHeight() - topOffset) / 2) {
            angle = 180 + baseAngle;
        }

        if (x < getWidth() / 2 && y < (getHeight() - topOffset) / 2) {
            angle = 90 + 90 + baseAngle;
        }

        if (x < getWidth() / 2 && y > (getHeight() - topOffset) / 2) {
            angle = baseAngle;
        }

        if (x > getWidth() / 2 && y > (getHeight() - topOffset) / 2) {
            angle = 360 + baseAngle;

        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startAngle = angle;
        } else {
            // Changes of 50 degrees or more are dropped, which also skips the jump across the
            // 0/360 seam (going from 355 to 5 gives -350). ACTION_UP reaches this branch too, and
            // startAngle is updated either way.
            if (Math.abs(angle - startAngle) < 50) {
                addCurrentVolume(angle - startAngle);

            }
            startAngle = angle;

        }

        return true;
    }

    public void addCurrentVolume(int anglePlus) {

        // For example, at 330 adding 20 gives 350, which is clamped to 335.
        currentAngle += anglePlus;

        if (currentAngle > maxAngle) {
            currentAngle = maxAngle;
        }

        if (currentAngle < 1) {
            currentAngle = 1;
        }

        if (listener != null) {
            listener.onVolumeChanged(currentAngle);
        }

        invalidate();
    }

    private Matrix getRotateMatrix(int angle) {
        Matrix matrix = new Matrix();
        // Turns the icon about its own centre, then moves it to just below the circle; onDraw
        // pairs this with a canvas rotation.
        matrix.setRotate(angle, volumeStatusIconOff.getWidth() / 2, volumeStatusIconOff.getHeight() / 2);
        matrix.postTranslate(((getWidth() / 2)) - (volumeStatusIconOff.getWidth() / 2),
                ((getHeight() - topOffset) / 2) + (bgCircle.getHeight() / 2) + volumePointerDistances);
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix;
        canvas.save();

        // Above 5 degrees the radio counts as on; the listener hears only the transitions.
        if (currentAngle > 5) {
            if (!isVolumeOn) {
                isVolumeOn = true;
                if (radioOnOffListener != null) {
                    radioOnOffListener.onRadioOn();
                }
            }
            canvas.drawBitmap(radioStatusIconOn, (getWidth() / 2) - (radioStatusIconOn.getWidth() / 2), ((getHeight() - topOffset) / 2) + (bgCircle.getHeight() / 2) + volumePointerDistances, bitmapPaint);
        } else {
            if (isVolumeOn) {
                isVolumeOn = false;
                if (radioOnOffListener != null) {
                    radioOnOffListener.onRadioOff();
                }
            }
            canvas.drawBitmap(radioStatusIconOff, (getWidth() / 2) - (radioStatusIconOff.getWidth() / 2), ((getHeight() - topOffset) / 2) + (bgCircle.getHeight() / 2) + volumePointerDistances, bitmapPaint);
        }

        // This first turn skips slot 0. At iteration i the canvas has turned i*30 degrees about
        // the knob centre while getRotateMatrix turns the icon by -i*30, so each icon moves around
        // the ring but stays upright.
        canvas.rotate(360 / radioButtonCount, getWidth() / 2, (getHeight() - topOffset) / 2);

        for (int i = 1; i < radioButtonCount; i++) {


            // Icon i lights once the angle passes i*30; for example, an angle of 100 lights icons
            // 1 to 3.
            if (currentAngle > (360 / radioButtonCount) * i) {
                matrix = getRotateMatrix(-i * (360 / radioButtonCount));
                canvas.drawBitmap(volumeStatusIconOn, matrix, bitmapPaint);
            } else {
                matrix = getRotateMatrix(-i * (360 / radioButtonCount));
                canvas.drawBitmap(volumeStatusIconOff, matrix, bitmapPaint);
            }

            canvas.rotate(360 / radioButtonCount, getWidth() / 2, (getHeight() - topOffset) / 2);

        }


        // Undoes the ring rotations before the circle and pointer are drawn.
        canvas.restore();

        if (pointerBitmap != null) {
            // / rotate volume's pointer image
            canvas.save();

            canvas.drawBitmap(bgCircle, (getWidth() - bgCircle.getWidth()) / 2, ((getHeight() - topOffset) - bgCircle.getWidth()) / 2, bitmapPaint);

            // currentBackgroundBitmap holds the pressed image between ACTION_DOWN and ACTION_UP.
            canvas.drawBitmap(currentBackgroundBitmap, (getWidth() - backgroundBitmap.getWidth()) / 2, ((getHeight() - topOffset) - backgroundBitmap.getWidth()) / 2, bitmapPaint);

            // At angle 0 the pointer sits below the centre, which matches the
            // clockwise-from-bottom convention of the touch angle.
            canvas.rotate(currentAngle, getWidth() / 2, (getHeight() - topOffset) / 2);
            canvas.drawBitmap(pointerBitmap, (getWidth() / 2) - (pointerWidth / 2), ((getHeight() - topOffset + backgroundBitmap.getHeight()) / 2) - pointerHeight - (int) (0.1f * backgroundBitmap.getHeight()), bitmapPaint);
            canvas.restore();
        }
    }

}
