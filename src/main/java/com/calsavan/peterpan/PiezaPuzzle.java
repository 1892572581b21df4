package com.calsavan.peterpan;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A draggable piece of a 2×2 puzzle. It starts in a LinearLayout strip, is laid out in the
 * puzzle's FrameLayout once picked up, and snaps to a grid cell when released.
 */
public class PiezaPuzzle extends ImageView implements View.OnTouchListener{
    float eXini; // x touch inicial
    float eYini; // y touch inicial
    float percX = 0.28f; // Porcentaje de posiciones de x
    /**
     * Row height as a fraction of the container height.
     */
    float percY = 0.4f; // Porcentaje de posiciones de y
    boolean correcta = false; // si se ha colocado en el lugar correcto
    public boolean fuera = false; // si la pieza se puede mover
    int width;
    int height;
    int widthParent = 0; // ancho del contenedor
    int heightParent=0; // alto del contenedor
    float Yant;
    Puzzle puzzle;
    int numPieza;

    /**
     * width and height are the piece's size on the board. ampl, the tray's width, sizes its entry
     * in the LinearLayout, at 80% of its value.
     */
    public PiezaPuzzle(Context context, int width, int height, int posInicial, Puzzle puzzle, int ampl, int widthParent, int heightParent) {
        super(context);
        this.width = width;
        this.height = height;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(ampl*0.8f));
        this.setLayoutParams(param);
        this.setOnTouchListener(this);
        // This is the cell number (1 to 4) the piece must be dropped on to count as correct.
        this.numPieza = posInicial;
        this.widthParent = widthParent;
        this.heightParent = heightParent;
        this.puzzle = puzzle;
    }
    /**
     * Devuelve si la pieza ha sido colocada en el puzzle en la posición correcta
     * @return devuelve si la pieza ha sido colocada en el sitio correcto o no
     */
    public boolean correcta(){
        return correcta;
    }
    /**
     * Devuelve la posición Y relativa al LinearLayout que es el padre de esta imagen
     * @return devuelve entero con la relativa Y
     */
    public int getYRelativeParent(){
        // Returns this view's on-screen Y less the parent's, its Y inside the list. The parent
        // must be a LinearLayout or the cast fails.
        int[] locationParent = new int[2];
        ((LinearLayout)this.getParent()).getLocationOnScreen(locationParent);
        int parentY = locationParent[1];
        int[] locationChild = new int[2];
        this.getLocationOnScreen(locationChild);
        int childY = locationChild[1];
        return (childY-parentY);
    }
    /**
     * Pone el layoutParams de la pieza con los parametros iniciales de la pieza
     */
    public void setLayoutParamsMain(){
        this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
    }
    /**
     * Función para el onTouch de una pieza
     * @param v
     *      Parametro View para el que se activa el touch
     * @param event
     *      Parametro MotionEvent del event que ha ocurrido en el touch
     * @return
     *      devuelve false si la pieza no se puede mover o al soltarla, true en otro caso
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false lets the touch go to other views while the piece is locked.
        if (!fuera) // la pieza no se puede mover
            return false;
        float eX = event.getRawX(); // Coordenada x del toque
        float eY = event.getRawY(); // Coordenada y del toque
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                correcta = false;
                // The piece is moved inside a FrameLayout, so it gets FrameLayout params at its
                // stored size. bringToFront draws it above the other pieces.
                this.setLayoutParams(new FrameLayout.LayoutParams(width,height));
                this.setScaleType(ScaleType.FIT_XY);
                eXini = eX;
                eYini = eY;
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
                int height;
                // A detached piece uses the container sizes given to the constructor.
                if (this.getParent() == null){
                    height = (int)(heightParent*percY);
                }else {
                    height = (int)(((FrameLayout)this.getParent()).getHeight()*percY);
                }

                float med = this.getY()+ height/2;
                // fin is med rounded down to a multiple of the row height. With a 1000 px
                // container, rows are 400 px, so a top at 350 gives med 550 and fin 400.
                float fin = med - (med%height);
                int width;
                int heightParent;
                if (this.getParent() == null){
                    width = this.widthParent;
                    heightParent = this.heightParent;
                }else {
                    width = ((FrameLayout)this.getParent()).getWidth();
                    heightParent = ((FrameLayout)this.getParent()).getHeight();
                }
                // Only two rows exist, so a snap to 800 is halved. For example, a top at 700 gives
                // med 900, then fin 800, then 400.
                if (fin>heightParent*percY){
                    fin = fin/2;
                }
                int initX = 0;
                if (this.getX()<width*0.15f){ // Si se suelta en la pasta de instrucciones
                    initX = 0;
                    puzzle.addViewToLL(this);
                }else if (this.getX() <width*0.44f) {
                    initX = (int) (width * 0.30f);
                }else {
                    initX = (int) (width * 0.58f);
                }
                // The +1 keeps the point past the grid's 30% edge after int truncation. Width 1001
                // gives initX 300 while 0.3 × 1001 = 300.3, which getPosPieza would report as -1.
                this.setX(initX+1);
                fin +=1;
                this.setY(fin);
                int xy = getPosPieza(initX+1,(int)fin,width,heightParent);
                // Only a drop on the piece's own cell counts; any other cell leaves correcta
                // false.
                if ( xy == numPieza){
                    correcta = true;
                    puzzle.piezaSoltada();
                    // The piece pulses from 1 to 1.1 and back, 300 ms each way. The second half is
                    // started from onAnimationEnd.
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
                            PiezaPuzzle.this.startAnimation(scale2);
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

    /**
     * Función para obtener la posición de la pieza según sus coordenadas,
     * siendo necesario pasar los parametros width, y height del contenedor del puzzle
     * @param X
     *      posición x de la pieza que ha sido soltada
     * @param Y
     *      posición y de la pieza que ha sido soltada
     * @param width
     *      width de el contenedor del puzzle
     * @param heightParent
     *      height de el contenedor del puzzle
     * @return
     *      devuelve la posición del puzzle según el lugar en el que ha sido soltado
     */
    public int getPosPieza(float X, float Y, float width, float heightParent){
        // Returns -1 left of 30% of the width. Otherwise the 2×2 cells split columns at 35% and
        // rows at 30%, giving 1 for top-left, 2 for top-right and 3 for bottom-left. Everything
        // else gives 4, including points exactly on a split line.
        if(X<width*0.3f){
            return -1;
        }
        if (X < width*(0.35f) && Y<heightParent*0.3f){
            return 1;
        }else if (X >width*(0.35f) && Y<heightParent*0.3f){
            return 2;
        }else if (X <width*(0.35) && Y>heightParent*0.3f){
            return 3;
        }else {
            return 4;
        }
    }
}
