/*
 * Moves and tilts child containers that carry a Button3D as the device moves. When a child is
 * added through addView(View, LayoutParams), the tag of its first ImageView, if set, is stored in
 * childPlacements with the child's starting margins and its largest pixel shift. Rotation-vector
 * events turn each child whose animation type is 2 by the device roll, and orientation events
 * shift each child whose animation type is 1 away from its starting margins by pitch and roll.
 * registerSensors starts these updates and unregisterSensors stops them, and horizontal drags
 * wider than 120 px are taken from the children.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syviria.dreambook.model.Button3D;

import java.util.HashMap;

public class MattingView extends ZoomableChildViewGroup implements
        SensorEventListener {

    /**
     * Start margins and the largest pixel shift of one child, kept so each sensor update places
     * the child relative to where it began rather than adding to the last shift.
     */
    private class ButtonPlacement{
        int topMargin;
        int leftMargin;
        Button3D button;
        int offsetX;
        int offsetY;
    }

    /**
     * Keyed by the child's hashCode, the same key onSensorChanged looks children up with.
     */
    private HashMap<Integer, ButtonPlacement> childPlacements = new HashMap<>();
    private WindowManager windowManager;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Orientation readings are clamped to these degrees divided by the button's offset speed.
     */
    private final float maxTilt = 60;
    private final float minTilt = -60;

    public MattingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initSensors();
    }

    public MattingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initSensors();
    }

    public MattingView(Context context) {
        super(context);

        initSensors();
    }

    /**
     * Turns a rotation vector into a roll angle in degrees after remapping the axes by display
     * rotation 0 to 3; any other rotation value uses the rotation-0 mapping.
     */
    private float getRollAngle(float[] values) {
        float[] R = new float[9];
        SensorManager.getRotationMatrixFromVector(R, values);
        int worldAxisForDeviceAxisX;
        int worldAxisForDeviceAxisY;
        int ROTATION = windowManager.getDefaultDisplay().getRotation();
        if (ROTATION == 0) {
            worldAxisForDeviceAxisX = SensorManager.AXIS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
        } else if (ROTATION == 1) {
            worldAxisForDeviceAxisX = SensorManager.AXIS_Z;
            worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_X;
        } else if (ROTATION == 2) {
            worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_MINUS_Z;
        } else if (ROTATION == 3) {
            worldAxisForDeviceAxisX = SensorManager.AXIS_MINUS_Z;
            worldAxisForDeviceAxisY = SensorManager.AXIS_X;
        } else {
            worldAxisForDeviceAxisX = SensorManager.AXIS_X;
            worldAxisForDeviceAxisY = SensorManager.AXIS_Z;
        }
        float[] adjustedRotationMatrix = new float[9];
        SensorManager.remapCoordinateSystem(R, worldAxisForDeviceAxisX,
                worldAxisForDeviceAxisY, adjustedRotationMatrix);
        float orientation[] = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);
        // 弧度转角度并取反
        float xOrientation = orientation[2] * -57.29578F;
        return xOrientation;
    }

    private void initSensors() {
        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Holds the rotation vector sensor, whose events drive the rotation branch of
        // onSensorChanged.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    /**
     * The rotation vector sensor drives rotation at the normal rate, and the orientation sensor drives
     * offsets at the UI rate. unregisterSensors removes both.
     */
    public void registerSensors() {
        sensorManager.registerListener(this, accelerometer,SensorManager.SENSOR_DELAY_NORMAL);
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(this, orientationSensor,SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);

        // Each child added through this method must be a ViewGroup; only the first ImageView among
        // its direct children is checked, and a child without a tagged one gets no placement and
        // never moves.
        ViewGroup viewGroup = (ViewGroup)child;
        int count = viewGroup.getChildCount();
        Button3D button = null;
        // 只查看第一个 ImageView 的 tag
        for (int i = 0; i < count; i++){
            View view = viewGroup.getChildAt(i);
            if (view instanceof ImageView){
                Object obj = view.getTag();
                if (null != obj) {
                    button = (Button3D)obj;
                }
                break;
            }
        }

        if (button != null) {
            // Tagged children need FrameLayout.LayoutParams with a pixel width and height.
            // Example: an offset of 0.1 on a 200 by 100 child gives offsetX 20 and offsetY 10.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            ButtonPlacement placement = new ButtonPlacement();
            placement.topMargin = lp.topMargin;
            placement.leftMargin = lp.leftMargin;
            placement.button = button;
            placement.offsetX = (int) (button.getOffset()* ((float) lp.width));
            placement.offsetY = (int) (button.getOffset()*((float) lp.height));
            childPlacements.put(child.hashCode(), placement);
        }
    }

    public void unregisterSensors() {
        // Removes this listener from both sensors at once.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private float lastTouchX;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                // A move more than 120 px from the last recorded x takes the gesture from the
                // children and resets the reference point; smaller moves leave the choice to the
                // base class.
                if (Math.abs(x - lastTouchX) > 120) {
                    lastTouchX = x;
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // 旋转
            float rollAngle = getRollAngle(event.values);
            int count = getChildCount();
            for (int i=0; i<count; i++) {
                View view = getChildAt(i);
                ButtonPlacement placement = childPlacements.get(view.hashCode());
                if (placement != null) {
                    Button3D button = placement.button;
                    if (button != null && button.getAnimationTypes() == 2) {
                        // The button's offset serves here as the rotation limit in degrees, so an
                        // offset of 15 keeps the child within ±15 degrees.
                        float max = button.getOffset();
                        float min = -max;
                        // Each child clamps its own copy of the roll angle.
                        float angle = rollAngle;
                        if (angle > max) {
                            angle = max;
                        } else if (angle < min) {
                            angle = min;
                        }
                        // Rotation is set outright on each event, so it never accumulates.
                        view.setRotation(angle);
                    }
                }

            }

        } else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION){
            // 位置偏移
            float rawX = event.values[1];
            float rawY = event.values[2];

            int count = getChildCount();
            for (int i=0; i<count; i++) {
                View view = getChildAt(i);
                ButtonPlacement placement = childPlacements.get(view.hashCode());
                if (placement != null) {
                    Button3D button = placement.button;
                    if (button != null) {
                        float offsetSpeed = button.getOffsetSpeed();
                        // A speed of zero or less leaves the child where it is, which also keeps
                        // the limits below from dividing by zero.
                        if (offsetSpeed <= 0) {
                            continue;
                        }

                        // Example: offsetSpeed 2 gives limits of ±30 degrees. Each child clamps
                        // its own copy of x and y.
                        float x = rawX;
                        float y = rawY;
                        float max = maxTilt/offsetSpeed;
                        float min = minTilt/offsetSpeed;
                        if (x > max) {
                            x = max;
                        } else if (x < min) {
                            x = min;
                        }

                        if (y > max) {
                            y = max;
                        } else if (y < min) {
                            y = min;
                        }

                        int action = button.getAnimationTypes();
                        if (action == 1) {
                            // Dividing by the negative min flips the sign: with limits ±30, a
                            // pitch of 30 gives percentX -1, so the top margin becomes topMargin
                            // plus offsetY. Pitch moves the child vertically and roll
                            // horizontally.
                            float percentX = x/min;
                            float percentY = y/min;

                            int offsetY = (int) (percentX * placement.offsetY);
                            int offsetX = (int) (percentY * placement.offsetX);
                            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
                            lp.setMargins(placement.leftMargin-offsetX, placement.topMargin-offsetY, 0, 0);
                            view.setLayoutParams(lp);
                        }
                    }

                }
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // Dropping the placements keeps entries of removed children from being looked up again.
        childPlacements.clear();
    }
}
