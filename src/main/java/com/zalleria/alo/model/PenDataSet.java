/*
 * Plain mutable record; the shorter constructors delegate to the full one and set every value they
 * do not take to 0.
 */
package com.zalleria.alo.model;

/**
 * PenDataSet holds pen color, diameter, canvas size, position and timestamp.
 */
public class PenDataSet {
    public int color;
    public int diameter;
    public int width;
    public int height;
    public int x;
    public int y;
    public int timestamp;

    public PenDataSet() {}

    /**
     * Position only: for example (10, 20) leaves color, diameter, width, height and timestamp at
     * 0.
     */
    public PenDataSet(int x, int y) {
        this (0, 0, 0, 0, x, y, 0);
    }

    public PenDataSet(int color, int diameter, int width, int height, int x, int y) {
        this (color, diameter, width, height, x, y, 0);
    }

    public PenDataSet(int color, int diameter, int width, int height, int x, int y, int timestamp) {
        this.color = color;
        this.diameter = diameter;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.timestamp = timestamp;
    }
}
