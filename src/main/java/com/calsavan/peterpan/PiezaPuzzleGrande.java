/*
 * Draggable piece for a four-by-four board, numbered 1 to 16 row by row. It starts in a
 * LinearLayout tray, and while fuera is true it follows the finger. On release it snaps to a
 * column and row, or goes back to the tray through puzzle.addViewToLL when dropped in the left
 * fifth. getPosPieza turns the snapped spot into a cell number, and a match with numPieza sets
 * correcta, calls puzzle.piezaSoltada and plays a short grow-and-shrink animation.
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

public class PiezaPuzzleGrande extends ImageView implements View.OnTouchListener{
    float eXini;
    float eYini;
    float percX = 0.175f;
    /**
     * Row height as a fraction of the board height: 0.25 gives four rows.
     */
    float percY = 0.25f;
    boolean correcta = false;
    public boolean fuera = false;
    int width;
    int height;
    int widthParent =0; // ancho del contenedor
    int heightParent =0; // alto del contenedor
    float Yant;
    Puzzle_grande puzzle;
    int numPieza;




    /**
     * width and height are the piece's size on the board. ampl, the tray's width, sizes its entry
     * in the LinearLayout, at 80% of its value.
     */
    public PiezaPuzzleGrande(Context context, int width, int height, int posInicial, Puzzle_grande puzzle, int ampl, int widthParent, int heightParent) {
        super(context);
        this.width = width;
        this.height = height;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(ampl*0.8f));
        this.setLayoutParams(param);
        this.setOnTouchListener(this);
        this.numPieza = posInicial;
        this.widthParent = widthParent;
        this.heightParent = heightParent;
        this.puzzle = puzzle;
    }
    /**
     * Only reflects the last drop, because every ACTION_DOWN on this piece resets it to false.
     */
    public boolean correcta(){
        return correcta;
    }

    /**
     * Returns this view's on-screen Y less the parent's, its Y inside the list. The parent must
     * be a LinearLayout or the cast fails.
     */
    public int getYRelativeParent(){
        int[] locationParent = new int[2];
        ((LinearLayout)this.getParent()).getLocationOnScreen(locationParent);
        int parentY = locationParent[1];
        int[] locationChild = new int[2];
        this.getLocationOnScreen(locationChild);
        int childY = locationChild[1];
        return (childY-parentY);
    }
    /**
     * Swaps the tray's LinearLayout params for FrameLayout params of the piece's board size.
     */
    public void setLayoutParamsMain(){
        this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A locked piece declines the event, so the touch is not handled here.
        if (!fuera) // la pieza no se puede mover
            return false;
        // Raw screen coordinates are used so the values don't shift as the view itself moves while
        // dragged.
        float eX = event.getRawX(); // Coordenada x del toque
        float eY = event.getRawY(); // Coordenada y del toque
        switch (event.getAction()) {
            // On pick-up the piece takes its board size in FrameLayout params, is raised above its
            // siblings and tells the puzzle to hide its completed state.
            case MotionEvent.ACTION_DOWN:
                correcta = false;
                this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
                this.setScaleType(ScaleType.FIT_XY);
                eXini = eX;
                eYini = eY;
                this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
                this.bringToFront();
                puzzle.ocultarCompletado();
                break;
            case MotionEvent.ACTION_MOVE:
                // The raw screen point, less the parent's place on the screen, is the position in
                // the parent, centring the piece on the finger.
                int[] locationParent = new int[2];
                ((View)this.getParent()).getLocationOnScreen(locationParent);
                this.setX(eX - locationParent[0] - ( this.getWidth() / 2));
                this.setY(eY - locationParent[1] - ( this.getHeight() / 2));
                break;
            case MotionEvent.ACTION_UP:

                Sonidos.reproducir(R.raw.puzzle, getContext());
                // Snaps Y to a row. Example: a parent 800 high gives rows of 200, and the stored
                // heightParent stands in when there is no parent.
                int height;
                if (this.getParent() == null){
                    height = (int)(heightParent*percY);
                }else {
                    height = (int)(((FrameLayout)this.getParent()).getHeight()*percY);
                }
                // Example: getY 330 plus half a row (100) gives 430.
                float med = this.getY()+ height/2; // centro
                // 430 minus 430 % 200 is 400; less 5% of 800 (40) gives 360, and the next line
                // makes it 361.
                float fin = med - (med%height) - ((FrameLayout)this.getParent()).getHeight()*0.05f; // se ajusta y a la fila
                fin = fin +1;
                int width;
                int heightParent;
                // The live parent's size is used when attached, else the sizes given to the
                // constructor.
                if (this.getParent() == null){
                    width = this.widthParent;
                    heightParent = this.heightParent;
                }else {
                    width = ((FrameLayout)this.getParent()).getWidth();
                    heightParent = ((FrameLayout)this.getParent()).getHeight();
                }
                // se ajusta x a la columna más cercana
                int initX = 0;
                // Column starts are 0.265, 0.44, 0.615 and 0.79 of the width, and each bound is
                // the midpoint between two of them. Example: width 1000 and getX 500 fall below
                // 527, giving initX 440.
                if (this.getX()<(width*(0.2f))){
                    initX = 0;
                    // Back to the tray, though X and Y are still set below.
                    puzzle.addViewToLL(this);
                }else if (this.getX() <width*(0.352f)) {
                    initX = (int)(width*(0.265f));
                }else if (this.getX() <width*(0.527f)){
                    initX = (int)(width*(0.44f));
                }else if (this.getX() <width*(0.702f)){
                    initX = (int)(width*(0.615f));
                }else {
                    initX = (int)(width*(0.79f));
                }
                this.setY(fin);
                this.setX(initX);

                // Example: initX 440, fin 361, width 1000, height 800 give cell 10 (third row,
                // third column).
                int xy = getPosPieza(initX,(int)fin,width,heightParent);
                if ( xy == numPieza){
                    correcta = true;
                    puzzle.piezaSoltada();
                    // Grows to 110% about the centre over 300 ms; the listener then shrinks it
                    // back over another 300 ms.
                    final ScaleAnimation scale = new ScaleAnimation(1,1.1f,1,1.1f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    scale.setDuration(300);
                    this.startAnimation(scale);
                    scale.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            ScaleAnimation scale2 = new ScaleAnimation(1.1f,1f,1.1f,1f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                            scale2.setDuration(300);
                            PiezaPuzzleGrande.this.startAnimation(scale2);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }else {
                    correcta = false;
                }
                return false;
            default:
                return true;
        }
        return true;
    }

    // width y heightParent del padre del puzzle
    public int getPosPieza(float X, float Y, float width, float heightParent){
        // At or left of 20% of the width is the tray, so no cell.
        if (X <= width * (0.2f)){
            return -1;
        }
        // Rows are tested from the bottom up, so each later test only sees Y at or above the
        // previous bound. Cells are row index times four plus column plus one.
        if (Y> heightParent*0.69f){ // cuarta fila
            if (X >width*(0.78f)){
                return 16;
            }else if (X >width*(0.61f)){
                return 15;
            }else if (X >width*(0.43f)){
                return 14;
            }else if (X >width*(0.26f)){
                // An X between 20% and 26% matches no column here and falls through to the next
                // row's test.
                return 13;
            }

        }
        if (Y > heightParent*0.44f){ // tercera fila
            if (X >width*(0.78f)){
                return 12;
            }else if (X >width*(0.61f)){
                return 11;
            }else if (X >width*(0.43f)){
                return 10;
            }else if (X >width*(0.26f)){
                return 9;
            }

        }

        if (Y > heightParent*0.19f){ // segunda fila
            if (X >width*(0.78f)){
                return 8;
            }else if (X >width*(0.61f)){
                return 7;
            }else if (X >width*(0.43f)){
                return 6;
            }else if (X >width*(0.26f)){
                return 5;
            }
        }
        // primera fila
            if (X >width*(0.78f)){
                return 4;
            }else if (X >width*(0.61f)){
                return 3;
            }else if (X >width*(0.43f)){
                return 2;
            }else
                return 1;
    }
}
