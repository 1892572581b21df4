package com.calsavan.peterpan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Custom View for Drawing.
 * Cutom View de Android que permite dibujar con un lápiz y borrar con un borrador
 */
public class DrawView extends View {
    /**
     * TOUCH_TOLERANCE is not read anywhere in this class.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Path path;
    private Paint paint;
    /**
     * paths and paints are parallel lists: entry i of one belongs with entry i of the other, and
     * deshacer removes the last entry of both together.
     */
    private ArrayList<Path> paths = new ArrayList<Path>();
    private ArrayList<Paint> paints = new ArrayList<Paint>();
    private ArrayList<Boolean> auxiliares = new ArrayList<Boolean>();
    private float xant, yant;
    float pointX ;
    float pointY ;
    int color;
    float size;
    MotionEvent lastEvent;
    private float mX, mY;
    float sizeFloat;
    Canvas canvasReturn;
    Canvas canvasReplicant;
    /**
     * bmFixed keeps the scaled background untouched, bmReturn is the picture shown and drawn into,
     * and bmReplicant is where deshacer rebuilds the picture.
     */
    Bitmap bmReturn;
    Bitmap bmReplicant;
    Bitmap bmFixed;
    /**
     * Takes HERRAMIENTA_DIBUJO or HERRAMIENTA_TINTA; with any other value onTouchEvent builds no
     * path.
     */
    int herramienta = 0;
    final static public int HERRAMIENTA_DIBUJO = 0;
    final static public int HERRAMIENTA_TINTA = 1;
    BitmapShader shader;
    boolean texture = false; // false for color, true for texture
    boolean touchDeactivated = false;
    Boolean eraseMode = false;
    int height = 0;
    int width = 0;

    /**
     * Class constructor taking only a context. Use this constructor to create
     * {@link DrawView} objects from your own code.
     *
     * @param context
     */
    public DrawView(Context context) {
        super(context);
        inicializar();
    }
    /**
     * Class constructor taking only a context and an attribute set. This
     * constructor is used by the layout engine to construct a {@link DrawView}
     * from a set of XML attributes.
     *
     * @param context
     * @param attrs   An attribute set which can contain attributes from
     *                {@link DrawView} as well as attributes inherited
     *                from {@link View}.
     */
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inicializar();
    }
    /**
     * Class constructor taking a context, an attribute set, and a default style
     * attribute. This constructor is used by the layout engine to construct a
     * {@link DrawView} from a set of XML attributes.
     *
     * @param context
     * @param attrs      An attribute set which can contain attributes from
     *                   {@link DrawView} as well as attributes inherited
     *                   from {@link View}.
     * @param defStyle   The default style to apply to this view. If 0, no style
     *                   will be applied (beyond what is included in the theme). This may
     *                   either be an attribute resource, whose value will be retrieved
     *                   from the current theme, or an explicit style resource.
     */
    public DrawView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inicializar();
    }
    /**
     * Función para cargar todos los parametros de la DrawView con sus valores
     * por defecto
     */
    public void inicializar(){
        color = Color.BLACK;
        size = 5;
    }
    public void eraserMode(){
        eraseMode = true;
        texture = false;
        // The colour is fully transparent, but the stroke really erases through the CLEAR mode
        // that nuevoPath sets while eraseMode is on.
        color = Color.parseColor("#00000000");
   }

    /**
     * Función para cargar el bitmap de fondo de la DrawView, escalado a las
     * dimensiones indicadas
     */
    public void setBitmap(Bitmap newBitmap, int width, int height){
        // The size is kept so setTexture can scale the texture to the same dimensions as the
        // picture.
        this.width = width;
        this.height = height;
        Bitmap newBitmap2 = Bitmap.createScaledBitmap(newBitmap,width,height,false);
        // Each copy is mutable, which Canvas needs, and separate, so drawing on one bitmap leaves
        // the others unchanged.
        bmFixed = newBitmap2.copy(newBitmap2.getConfig(), true);
        bmReturn =  newBitmap2.copy(newBitmap2.getConfig(), true);
        bmReplicant =  newBitmap2.copy(newBitmap2.getConfig(), true);
        // The bitmaps are marked as having alpha so pixels cleared by the eraser stay transparent.
        bmReturn.setHasAlpha(true);
        bmFixed.setHasAlpha(true);
        bmReplicant.setHasAlpha(true);
        canvasReturn = new Canvas(bmReturn);
        canvasReplicant = new Canvas(bmReplicant);
    }

    /* ===============================================
             Functions for setting parameters
       =============================================== */
    /**
     * Función para cambiar el tamaño del lápiz o el borrador
     */
    public void setTamanyo(float size){
        this.size = size;
    }
    /**
     * Función para cambiar el color del lápiz
     */
    public void setColor(String Color){
        texture = false;
        eraseMode = false;
        color = android.graphics.Color.parseColor(Color);
    }
    /**
     * Función para "activar" el color mágico
     */
    public void setColorMagico(){
        texture = true;
        eraseMode = false;
    }
    /**
     * Función para borrar el contenido de la DrawView
     */
    public void borrar(){
        // Restoring from bmFixed drops every stroke, and the lists are replaced so deshacer has
        // nothing to replay.
        paths = new ArrayList<Path>();
        paints = new ArrayList<Paint>();
        // path is cleared so onDraw does not paint the last stroke back onto the restored bitmap.
        path = null;
        bmReturn =  bmFixed.copy(bmFixed.getConfig(), true);
        bmReplicant =  bmFixed.copy(bmFixed.getConfig(), true);
        canvasReturn = new Canvas(bmReturn);
        canvasReplicant = new Canvas(bmReplicant);
        postInvalidate();
    }

    /* ===============================================
               Functions for Keeping control of touch
       =============================================== */
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /* ===============================================
               Functions for Drawing
       =============================================== */
    /**
     * Override the {@link View#onDraw(Canvas)} function.
     * onDraw is called when the screen is drawn to.
     * We use a Paint Brush to draw over the screen.
     * @param canvas
     *   <li>{@link Canvas} passed in when onDraw is called</li>
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(bmReturn != null){
            canvas.drawBitmap(bmReturn, 0,0, null);
        }
        if(path != null && paint != null) {
            canvas.drawPath(path, paint);
            // The stroke is also drawn into canvasReturn, so it becomes part of bmReturn and stays
            // after path is replaced. This needs setBitmap to have been called first.
            canvasReturn.drawPath(path, paint);
        }
    }

    /**
     * Override the {@link View#onTouchEvent(MotionEvent)} function.
     * Builds the current path from the touch coordinates depending on the
     * selected tool.
     * @param event
     *   <li>Gets x and y of the touch</li>
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pointX = event.getX();
        pointY = event.getY();
        if(herramienta == HERRAMIENTA_DIBUJO) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on ACTION_DOWN keeps the MOVE and UP events of this gesture
                    // coming to this view.
                    nuevoPath();
                    path.moveTo(pointX, pointY);
                    mX = pointX;
                    mY = pointY;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    Log.d("urlFoto", "event.getX() " + event.getX() + "  -  event.getY() " + event.getY());
                    if(this.path != null) {
                        touch_move(pointX, pointY);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(path != null) {
                        // The stored path is the same object that onDraw keeps drawing until the
                        // next ACTION_DOWN or deshacer.
                        paths.add(path);
                        paints.add(paint);
                        auxiliares.add(false);
                    }
                    // ACTION_UP returns before postInvalidate; the stroke was already shown on the
                    // last ACTION_MOVE.
                    return false;
            }
        }
        if(herramienta == HERRAMIENTA_TINTA){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    nuevoPath();
                    path.moveTo(pointX, pointY);
                    mX = pointX;
                    mY = pointY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(pointX, pointY);
                    break;
                case MotionEvent.ACTION_UP:
                    paths.add(path);
                    paints.add(paint);
                    auxiliares.add(false);
                    // The segment is added after the path is stored, but it still ends up in the
                    // stored stroke because the list holds the same object.
                    path.lineTo(pointX,pointY);
                    return false;
            }
            // Keeps the last point handled by this tool.
            xant = pointX;
            yant = pointY;
        }
        postInvalidate();
        return true;
    }
    public void setTexture(Bitmap loadBitmap){
        Bitmap loadBitmap2 = null;
        try{ // if there are not dimensions of the DrawView it throws an exception
            // A width or height of 0 falls back to the current bitmap's size, so the shader lines
            // up with the picture. Before setBitmap there is no bitmap either, and that throws too.
            loadBitmap2 = Bitmap.createScaledBitmap(loadBitmap,(width != 0)? width:getBitmap().getWidth(),(height != 0)? height:getBitmap().getHeight(),false);
            // CLAMP repeats the texture's edge pixels beyond its bounds. nuevoPath reads the
            // shader when a stroke starts, so a new texture only affects later strokes.
            shader = new BitmapShader(loadBitmap2,Shader.TileMode.CLAMP,Shader.TileMode.CLAMP);
        }catch (IllegalArgumentException | NullPointerException e){
            Toast.makeText(getContext(), "Error: DrawView has no dimensions yet. Please set texture after the DrawView will be placed on Layout.", Toast.LENGTH_LONG).show();
            return;
        }
    }
    public void cambiarHerramienta(int herramientaNueva){
        herramienta = herramientaNueva;
    }
    public Bitmap getBitmap(){
        return bmReturn;
    }
    public boolean deshacer(){
        // if there are no Paths previous or Paths defined
        if (paths.size()==0){
            return false;
        }else {
            // path still refers to the last stored stroke. Clearing it stops onDraw from drawing
            // the removed stroke again onto the rebuilt bitmap.
            if (path!=null && paint!= null){
                path = null;
            }
            paths.remove((paths.size() - 1));
            paints.remove((paints.size() - 1));
            // The remaining strokes are replayed in order onto bmReplicant, which starts as a copy
            // of bmFixed.
            for (int i = 0; i < paths.size(); i++) {
                try {
                    canvasReplicant.drawPath(paths.get(i), paints.get(i));
                }catch (Exception e){}
            }

            // The rebuilt picture becomes the one shown, and bmReplicant is reset from bmFixed so
            // the next undo also starts from the bare background.
            bmReturn = bmReplicant.copy(bmReplicant.getConfig(),true);
            bmReplicant = bmFixed.copy(bmFixed.getConfig(),true);
            canvasReturn = new Canvas(bmReturn);
            canvasReplicant = new Canvas(bmReplicant);
            postInvalidate();
            return true;
        }

    }
    /**
     * Private function to extend the {@link #path} with a smooth curve.
     * This function runs when {@link MotionEvent#ACTION_MOVE} is triggered.
     */
    private void touch_move(float x, float y) {
        // The previous point is the control point and the midpoint is the end point. For example,
        // previous (10,10) and new (20,30) give a curve ending at (15,20), which keeps the line
        // smooth between samples.
        path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
        mX = x;
        mY = y;
    }

    /**
     * Function to initialize the {@link Paint} and the {@link #path}
     * that are used to draw.
     */
    public void nuevoPath(){
        path = new Path();
        paint = new Paint();
        paint.reset();
        path.reset();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // Stroke width scales with the view width: size 5 on an 800 px wide view gives 5 × 800 ×
        // 0.0025 = 10 px. A view that has not been laid out has width 0, and Paint draws a 0 width
        // stroke as a hairline.
        sizeFloat = size * getWidth() * 0.25f * 0.01f;
        paint.setStrokeWidth(sizeFloat);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        if (texture){
            // Alpha is reset to 255 because color may still hold the transparent eraser colour;
            // the shader supplies the colour, but the paint's alpha still applies.
            paint.setAlpha(255);
            paint.setXfermode(null);
            paint.setShader(shader);
        }
        // This is tested after texture so erasing takes over. CLEAR zeroes the pixels under the
        // stroke whatever colour is set.
        if (eraseMode){
            paint.setAlpha(255);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setColor(android.graphics.Color.parseColor("#000000"));
        }else{
            paint.setXfermode(null);
        }
    }
}
