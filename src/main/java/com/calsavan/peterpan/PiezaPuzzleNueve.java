/*
 * Turns an image into a draggable piece of a three-by-three puzzle. It starts sized for a
 * LinearLayout list. While fuera is true, a press switches it to FrameLayout params of its stored
 * width and height and brings it forward, and moves keep it under the finger. A release snaps it
 * to the nearest row and column, and getPosPieza turns that spot into a cell number. When the cell
 * equals numPieza, the piece sets correcta, calls puzzle.piezaSoltada and pulses; dropping it in
 * the left 15% hands it back to puzzle.addViewToLL.
 */
package com.calsavan.peterpan;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PiezaPuzzleNueve extends ImageView implements View.OnTouchListener {

    float eXini;
    float eYini;
    float Yant;
    /**
     * Set to true only on a release whose cell matches numPieza; every press clears it, so a
     * lifted piece never counts as placed.
     */
    boolean correcta = false;
    /**
     * While false, onTouch returns false at once and the piece ignores touches; nothing in this
     * class changes it.
     */
    public boolean fuera = false;
    /**
     * The cell, 1 to 9 as numbered by getPosPieza, where this piece belongs.
     */
    int numPieza;


    float percX = 0.23240f;
    float percY = 0.332f;
    int widthParent = 0;
    int heightParent = 0;
    int width;
    int height;

    Puzzle_nueve puzzle;

    public PiezaPuzzleNueve(Context context, int w, int h, int numPieza, Puzzle_nueve puzzle, int ampl, int widthParent, int heightParent) {
        super(context);

        this.width = w;
        this.height = h;

        // In the list the piece spans the full width and takes 80% of ampl in height, e.g. ampl
        // 200 gives 160 pixels; width and height apply only once it is dragged.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ((int) (ampl * 0.80f)));
        setLayoutParams(layoutParams);

        setOnTouchListener(this);

        this.numPieza = numPieza;
        this.widthParent = widthParent;
        this.heightParent = heightParent;
        this.puzzle = puzzle;

    }

    public boolean correcta() {
        return correcta;
    }

    /**
     * Takes the parent's on-screen Y from this view's on-screen Y. The cast requires the parent to
     * be a LinearLayout, so call this only while the piece sits in the list.
     */
    public int getYRelativeParent() {
        int[] posParent = new int[2];
        ((LinearLayout) getParent()).getLocationOnScreen(posParent);
        int parentY = posParent[1];
        int[] posChild = new int[2];
        getLocationOnScreen(posChild);
        return (posChild[1] - parentY);
    }

    public void setLayoutParamsMain() {
        setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!fuera) return false;
        float valX = event.getRawX();
        float valY = event.getRawY();

        // DOWN and MOVE reach the final return true, which keeps the gesture's later events coming
        // to this listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                correcta = false;
                setLayoutParams(new FrameLayout.LayoutParams(width, height));
                setScaleType(ImageView.ScaleType.FIT_XY);
                eXini = valX;
                eYini = valY;
                bringToFront();
                puzzle.ocultarCompletado();
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates, less the parent's place on the screen, are used as the
                // view position, which keeps the piece centred under the finger.
                int[] posParent = new int[2];
                ((View) getParent()).getLocationOnScreen(posParent);
                setX(valX - posParent[0] - (getWidth() / 2));
                setY(valY - posParent[1] - (getHeight() / 2));
                break;
            case MotionEvent.ACTION_UP:
                Sonidos.reproducir(R.raw.puzzle, getContext());

                int h;
                if (getParent() == null) {
                    h = (int) (this.heightParent * this.percY);
                } else {
                    h = (int) ((((FrameLayout) getParent()).getHeight()) * this.percY);
                }

                // Ajusta la Y a la fila más cercana
                float y = getY() + (h / 2);
                // Adding half a row and dropping the remainder rounds to the nearest row start,
                // then 6.6% of the board height comes off. With a 1000-pixel board h is 332: getY
                // 400 gives 566, then 332, then 267, and 268 after the +1 below, which getPosPieza
                // reads as the middle row; getY 700 ends at 600, the bottom row.
                y = y - (y % h);
                y = y - (((FrameLayout) getParent()).getHeight() * 0.066f) + 1;

                int w;
                int hParent;
                if (getParent() == null) {
                    w = widthParent;
                    hParent = heightParent;
                } else {
                    w = ((FrameLayout) getParent()).getWidth();
                    hParent = (((FrameLayout) getParent()).getHeight());
                }

                float x;

                // Ajusta la X a la columna más cercana; a la izquierda vuelve a la lista
                if (getX() < w * 0.15f) {
                    x = 0;
                    // x stays 0 and becomes 1 below, which getPosPieza maps to -1, so a piece sent
                    // back to the list never counts as correct.
                    puzzle.addViewToLL(this);

                } else if (getX() < w * 0.3446f) {
                    // Past getPosPieza's 25.4% line for every width, as the other columns are
                    // past theirs.
                    x = (int) (w * 0.255f);
                } else if (getX() < w * 0.6082f) {
                    // With w 1000 the snapped lefts are 256, 487 and 719 after the +1, each just
                    // past getPosPieza's 254, 450 and 700 thresholds.
                    x = (int) (w * 0.4862);
                } else {
                    x = (int) (w * 0.7186f);
                }

                x = x + 1;
                y = y + 1;

                setY(y);
                setX(x);


                // A match marks the piece placed and tells the puzzle. It then plays a 300 ms grow
                // to 110% around its centre, and onAnimationEnd starts a 300 ms shrink back.
                if (getPosPieza(x, ((int) y), w, hParent) == numPieza) {
                    correcta = true;
                    puzzle.piezaSoltada();
                    ScaleAnimation scale = new ScaleAnimation(1f,1.1f,1f,1.1f, Animation.RELATIVE_TO_SELF,.5f, Animation.RELATIVE_TO_SELF,.5f);
                    scale.setDuration(300);
                    startAnimation(scale);
                    scale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ScaleAnimation scale = new ScaleAnimation(1.1f,1f,1.1f,1f, Animation.RELATIVE_TO_SELF,.5f, Animation.RELATIVE_TO_SELF,.5f);
                            scale.setDuration(300);
                            startAnimation(scale);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                else{
                    correcta = false;
                }
                return false;

        }
        return true;
    }


    /**
     * Cells are numbered row by row from the top left. A y past 55% of h is the bottom row (7 to
     * 9), past 25% the middle row (4 to 6), else the top row. In each row, x past 70% of w is the
     * third column and past 45% the second. An x at or left of 25.4% gives -1, off the board. With
     * w and h 1000, (487, 268) gives 5.
     */
    public int getPosPieza(float x, float y, float w, float h) {
        if (x <= (w * 0.254f)) {
            return -1;
        }

        //Zona 3 (abajo)
        if (y > h * 0.55f) {
            if (x > w * .70f) {
                return 9;
            } else if (x > w * 0.45) {
                return 8;
            } else if (x > w * 0.254f) {
                return 7;
            }
        }


        //----Zona 2 (centro)
        if (y > h * .25f) {
            if (x > w * .70f) {
                return 6;
            } else if (x > w * 0.45) {
                return 5;
            }else if (x > w * 0.254f) {
                return 4;
            }
        }


        //--- Zona 1
        if (x > w * .70f) {
            return 3;
        } else if (x > w * 0.45) {
            return 2;
        }

        return 1;
    }

}
