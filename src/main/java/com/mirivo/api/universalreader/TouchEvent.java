package com.mirivo.api.universalreader;

public final class TouchEvent {

    /**
     * Action code for <code>getAction</code>, indicating the state change on the screen gesture, selected a X, Y position.
     */
    public final static int ACTION_DOWN = 0;

    /**
     * Action code for <code>getAction</code>, indicating the state change on the screen gesture, unselected a X, Y position.
     */
    public final static int ACTION_UP = 1;

    /**
     * Converts raw pen position data to {@link TouchEvent} array.
     * 
     * @param data raw pen position data.
     * @return the {@link TouchEvent} <code>TouchEvent</code> array.
     * @throws IllegalArgumentException if <code>data.length</code> is not a 4 multiple.
     * @throws NullPointerException if <code>data</code> is null.
     */
    public static TouchEvent[] obtainArray(byte[] data) {

        if (data == null) {
            throw new NullPointerException("The data is null");
        }

        if (data.length % 4 != 0) {
            throw new IllegalArgumentException("The data.length % 4 is not a 0");
        }

        TouchEvent[] events = new TouchEvent[data.length / 4];
        for (int i = 0; i < events.length; i++) {
            events[i] = new TouchEvent(data[i * 4 + 0] & 0xFF, data[i * 4 + 1] & 0xFF, data[i * 4 + 2] & 0xFF, (data[i * 4 + 3] & 0xFF) * 4);
        }

        return events;
    }

    /**
     * Constructs a <code>TouchEvent</code>.
     * 
     * @param x the x position.
     * @param y the y position.
     * @param pressure the pressure of the gesture.
     * @param elapse the elapse of screen touch gesture.
     */
    public TouchEvent(int x, int y, int pressure, int elapse) {
        mX = x;
        mY = y;
        mPressure = pressure;
        mElapse = elapse;
    }

    /**
     * Gets the x position.
     * 
     * @return the x position.
     */
    public int getX() {
        return mX;
    }

    /**
     * Gets the y position.
     * 
     * @return the y position.
     */
    public int getY() {
        return mY;
    }

    /**
     * Gets the pressure of the gesture.
     * 
     * @return the pressure of the gesture.
     */
    public int getPressure() {
        return mPressure;
    }

    /**
     * Gets the elapse of screen touch gesture.
     * 
     * @return the elapse of screen touch gesture.
     */
    public int getElapse() {
        return mElapse > 1000 ? -1 : mElapse;
    }

    /**
     * Gets touch action, indicating the state, selected a X, Y position.
     * 
     * @return the touch action, indicating the state, selected a X, Y position.
     */
    public int getAction() {
        return mY < 255 ? TouchEvent.ACTION_DOWN : TouchEvent.ACTION_UP;
    }

    /**
     * Returns the string representation of all parameters.
     * 
     * @return the string representation of all parameters.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Action=" + getAction());
        sb.append(",X=" + getX());
        sb.append(",Y=" + getY());
        sb.append(",Pressure=" + getPressure());
        sb.append(",Elapse=" + getElapse());

        return sb.toString();
    }

    /**
     * The touch gesture x position.
     */
    private int mX;

    /**
     * The touch gesture y position.
     */
    private int mY;

    /**
     * The touch gesture pressure.
     */
    private int mPressure;

    /**
     * The touch gesture elapse.
     */
    private int mElapse;
}
