/*
 * Draws a multi-touch driving overlay of eight buttons and a steering strip, and reports what is
 * pressed to a Listener. Sizes come from the view height; a left-handed preset mirrors the layout,
 * and saved normalized centers can override positions. In play mode each pointer id maps to the
 * button under it, and one pointer owns steering. Touch events other than cancel rebuild a bitmask
 * and a scaled axis and send them. Button 4 joins the mask only after a 600 ms hold. In edit mode
 * touches drag controls, drops that overlap are undone, and saveLayout persists size, mirroring
 * and positions.
 */
package com.velbetro.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class TouchOverlayView extends View {
    /**
     * input gets a mask with bit i set for each held button i, steering from -65535 to 65535, and
     * whether a finger owns the strip; reset follows any full clear of touch state.
     */
    public interface Listener {
        void input(int mask, int steering, boolean steeringTouched);
        void reset();
    }

    private final Listener listener;
    private final boolean digitalSteering;
    private final SharedPreferences preferences;
    private final boolean haptics;
    private boolean mirrored;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Indices 0 to 7 line up with labels and the icon cases; rect() maps id 8 to steer, so 0 to 8
     * covers every control.
     */
    private final RectF[] buttons = new RectF[8];
    private final RectF steer = new RectF();
    /**
     * Maps pointer id to the button index under it, or -1 when that pointer covers no button;
     * entries are deleted on release.
     */
    private final SparseIntArray pointers = new SparseIntArray();
    private final String[] labels = {"GAS", "BRAKE\nREVERSE", "HAND\nBRAKE", "HOLD\nREPAIR", "HOLD\nRECOVER", "CAMERA", "MAP", "PAUSE"};
    private int steeringPointer = -1;
    /**
     * Clamped to -1..1 by updateAxis and set back to 0 when the steering finger lifts.
     */
    private float axis;
    private int mask;
    private boolean editing;
    private float controlScale = 1f;
    /**
     * Control centers as fractions of width and height for ids 0 to 8; a negative value keeps the
     * computed default position.
     */
    private final float[] customX = new float[9];
    private final float[] customY = new float[9];
    /**
     * dragX/dragY keep the finger's offset from the control center so a grabbed control does not
     * jump; beforeX/beforeY hold its stored position for undoing a rejected drop.
     */
    private int dragged = -1, dragPointer = -1;
    private float dragX, dragY, beforeX, beforeY;
    private String editMessage = "Drag any control";
    private long recoverStart;
    private boolean recoverReady;
    // Recover only counts once the button has been held long enough
    private final Runnable recoverCheck = () -> {
        // Both conditions are rechecked because the callback runs 610 ms after posting, and by
        // then the button may have been released.
        if (held(4) && SystemClock.uptimeMillis() - recoverStart >= 600) {
            recoverReady = true; feedback(true); send();
        }
    };

    public TouchOverlayView(Context context, Listener listener) {
        super(context); this.listener = listener;
        digitalSteering = "digital".equals(context.getSharedPreferences("graphics", Context.MODE_PRIVATE).getString("steering", "analog"));
        preferences = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
        // Clamped to 70..140 percent, so a stored 150 gives a scale of 1.4.
        controlScale = Math.max(.7f, Math.min(1.4f, (preferences.getInt("size_percent", 100))/100f));
        mirrored = preferences.getBoolean("mirrored", false);
        for (int index=0; index<9; ++index) {
            customX[index] = preferences.getFloat("control_x_"+index, -1);
            customY[index] = preferences.getFloat("control_y_"+index, -1);
        }
        haptics = context.getSharedPreferences("controls", Context.MODE_PRIVATE).getBoolean("haptics", true);
        setFocusable(false);
        // Rectangles get real geometry only in layoutControls, once the view has a size.
        for (int index=0; index<buttons.length; ++index) buttons[index] = new RectF();
    }
    /**
     * Clearing touch state on every mode switch keeps buttons pressed during editing from staying
     * held afterwards.
     */
    public void setEditing(boolean enabled) { editing = enabled; reset(); }
    public String getEditMessage() { return editMessage; }
    public int getSizePercent() { return Math.round(controlScale*100); }
    /**
     * layoutControls ignores a zero size, so a call before the first layout only stores the scale.
     */
    public void setSizePercent(int percent) { controlScale=Math.max(.7f, Math.min(1.4f, percent/100f)); layoutControls(getWidth(), getHeight()); invalidate(); }
    /**
     * Clearing every custom center returns each control to its default spot, mirrored when
     * leftHanded.
     */
    public void setPreset(boolean leftHanded) { mirrored=leftHanded; Arrays.fill(customX,-1); Arrays.fill(customY,-1); layoutControls(getWidth(), getHeight()); invalidate(); }
    public void restoreDefaults() { controlScale=1; setPreset(false); }
    /**
     * Refuses to save while any two controls intersect; controls never dragged are stored as -1
     * and keep their default spot. apply writes in the background.
     */
    public boolean saveLayout() {
        if (overlaps()) { editMessage="Separate the overlapping controls before saving"; invalidate(); return false; }
        SharedPreferences.Editor editor=preferences.edit().putInt("size_percent", getSizePercent()).putBoolean("mirrored", mirrored);
        for (int index=0; index<9; ++index) { editor.putFloat("control_x_"+index, customX[index]); editor.putFloat("control_y_"+index, customY[index]); }
        editor.apply(); return true;
    }
    private RectF rect(int id) { return id==8 ? steer : buttons[id]; }
    private boolean overlaps() {
        // Checks all 36 pairs with strict comparisons, so rectangles that only share an edge do
        // not count as overlapping.
        for (int first=0; first<9; ++first) for (int second=first+1; second<9; ++second) { RectF a=rect(first), b=rect(second); if (a.left<b.right&&a.right>b.left&&a.top<b.bottom&&a.bottom>b.top) return true; }
        return false;
    }
    /**
     * Moves rect without resizing it, clamping the center so the whole rect stays inside w by h; a
     * 100-wide rect centered at x=20 ends up at 0..100.
     */
    private void center(RectF rect,float x,float y,int w,int h) {
        float width=rect.width(), height=rect.height();
        x=Math.max(width/2,Math.min(w-width/2,x)); y=Math.max(height/2,Math.min(h-height/2,y));
        rect.set(x-width/2,y-height/2,x+width/2,y+height/2);
    }
    /**
     * Reset comes first because relayout moves controls out from under any fingers that are down.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight){ reset(); layoutControls(width,height); }
    private void layoutControls(int width,int height){
        if (width<=0||height<=0) return;
        // With height 1000 and scale 1: margin 40, button 190, gap 25, bottom 960; only the margin
        // ignores the scale.
        float margin=height*.04f,button=height*.19f*controlScale,gap=height*.025f*controlScale,bottom=height-margin;
        steer.set(margin,bottom-button*1.10f,margin+button*2.10f,bottom);
        // Button 0 sits at the bottom right and is 1.35 buttons tall; button 1 is to its left, and
        // button 2 is a shorter strip above button 1.
        buttons[0].set(width-margin-button,bottom-button*1.35f,width-margin,bottom);
        buttons[1].set(width-margin-button*2-gap,bottom-button*1.10f,width-margin-button-gap,bottom);
        buttons[2].set(buttons[1].left,buttons[1].top-gap-button*.65f,buttons[1].right,buttons[1].top-gap);
        // Buttons 3 and 4 sit above the steering strip, and button 4 stretches to the strip's
        // right edge.
        float small=button*.85f; buttons[3].set(margin,steer.top-gap-small*.7f,margin+button,steer.top-gap); buttons[4].set(margin+button+gap,buttons[3].top,steer.right,buttons[3].bottom);
        // A top row from right to left: i=7 ends at the right margin, and each step left moves by
        // small plus gap.
        for (int i=5;i<8;i++){float x=width-margin-(7-i)*(small+gap); buttons[i].set(x-small,margin,x,margin+small*.7f);}
        // Mirroring happens before custom centers are applied, and those centers were stored from
        // on-screen positions, so a moved control is not flipped a second time.
        for (int id=0;id<9;++id){RectF rect=rect(id); if(mirrored)rect.set(width-rect.right,rect.top,width-rect.left,rect.bottom); if(customX[id]>=0&&customY[id]>=0)center(rect,customX[id]*width,customY[id]*height,width,height);}
    }
    /**
     * The first match wins, and the steering strip is not tested, so a point on it returns -1.
     */
    private int hit(float x,float y){for(int i=0;i<buttons.length;i++)if(buttons[i].contains(x,y))return i;return -1;}
    private boolean held(int action){for(int i=0;i<pointers.size();i++)if(pointers.valueAt(i)==action)return true;return false;}
    private void feedback(boolean success){if(haptics)performHapticFeedback(success?android.view.HapticFeedbackConstants.LONG_PRESS:android.view.HapticFeedbackConstants.VIRTUAL_KEY);}public void impactFeedback(){feedback(true);}
    /**
     * Vibrates only when a pointer reaches a button no other pointer holds. Leaving button 4
     * cancels the pending check. A fresh press of 4 restarts the 600 ms timer, but a second finger
     * on an already held 4 does not.
     */
    private void setPointer(int id,int action){int previous=pointers.get(id,-1);if(previous==action)return;boolean alreadyHeld=held(action);pointers.put(id,action);if(action>=0&&!alreadyHeld)feedback(false);if(!held(4)){recoverReady=false;removeCallbacks(recoverCheck);}if(action==4&&!alreadyHeld){recoverStart=SystemClock.uptimeMillis();recoverReady=false;postDelayed(recoverCheck,610);}}
    /**
     * Offset from center over 40% of the width; with width 400 centered at 200, x=300 gives
     * 100/160 = 0.625, and any x past 360 gives 1.
     */
    private void updateAxis(float x){axis=Math.max(-1,Math.min(1,(x-steer.centerX())/(steer.width()*.40f)));}
    /**
     * Pointers on no button (-1) add no bit; 0.625 steering is sent as round(40959.375) = 40959.
     */
    private void send(){mask=0;for(int i=0;i<pointers.size();i++){int action=pointers.valueAt(i);if(action>=0&&(action!=4||recoverReady))mask|=1<<action;}listener.input(mask,Math.round(axis*65535),steeringPointer>=0);invalidate();}
    /**
     * Also cancels any pending recover check, so a held button 4 cannot turn ready after the
     * clear.
     */
    public void reset(){pointers.clear();steeringPointer=-1;axis=0;mask=0;recoverReady=false;removeCallbacks(recoverCheck);listener.reset();invalidate();}
    /**
     * Only ACTION_DOWN starts a drag, and buttons win over the strip when both contain the point.
     * Moves follow only the grabbing pointer and store its center as fractions. On cancel or an
     * overlapping drop, the old fraction is restored and a full relayout puts the control back.
     * Every event is consumed.
     */
    private boolean editTouch(MotionEvent event){int index=event.getActionIndex();if(event.getActionMasked()==MotionEvent.ACTION_DOWN){dragged=hit(event.getX(index),event.getY(index));if(dragged<0&&steer.contains(event.getX(index),event.getY(index)))dragged=8;if(dragged>=0){RectF rect=rect(dragged);dragPointer=event.getPointerId(index);dragX=event.getX(index)-rect.centerX();dragY=event.getY(index)-rect.centerY();beforeX=customX[dragged];beforeY=customY[dragged];editMessage=dragged==8?"Steering":labels[dragged].replace('\n',' ');}}else if(event.getActionMasked()==MotionEvent.ACTION_MOVE&&dragged>=0){for(int pointerIndex=0;pointerIndex<event.getPointerCount();pointerIndex++)if(event.getPointerId(pointerIndex)==dragPointer){RectF rect=rect(dragged);center(rect,event.getX(pointerIndex)-dragX,event.getY(pointerIndex)-dragY,getWidth(),getHeight());customX[dragged]=rect.centerX()/getWidth();customY[dragged]=rect.centerY()/getHeight();}}else if(event.getActionMasked()==MotionEvent.ACTION_UP||event.getActionMasked()==MotionEvent.ACTION_CANCEL){if(dragged>=0&&(event.getActionMasked()==MotionEvent.ACTION_CANCEL||overlaps())){customX[dragged]=beforeX;customY[dragged]=beforeY;layoutControls(getWidth(),getHeight());editMessage="Keep controls apart";}dragPointer=-1;dragged=-1;}invalidate();return true;}
    /**
     * Only a pointer that lands inside the strip while no finger owns it takes steering; other
     * pointers there map to -1. Non-steering pointers can slide between buttons while moving.
     * Cancel clears everything and returns before send.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(editing)return editTouch(event);int index=event.getActionIndex(),id=event.getPointerId(index);switch(event.getActionMasked()){case MotionEvent.ACTION_DOWN:case MotionEvent.ACTION_POINTER_DOWN:if(steeringPointer<0&&steer.contains(event.getX(index),event.getY(index))){steeringPointer=id;updateAxis(event.getX(index));feedback(false);}else setPointer(id,hit(event.getX(index),event.getY(index)));break;case MotionEvent.ACTION_MOVE:for(int i=0;i<event.getPointerCount();i++){int pointer=event.getPointerId(i);if(pointer==steeringPointer)updateAxis(event.getX(i));else setPointer(pointer,hit(event.getX(i),event.getY(i)));}break;case MotionEvent.ACTION_UP:case MotionEvent.ACTION_POINTER_UP:if(id==steeringPointer){steeringPointer=-1;axis=0;}pointers.delete(id);if(!held(4)){recoverReady=false;removeCallbacks(recoverCheck);}break;case MotionEvent.ACTION_CANCEL:reset();return true;}send();return true;}
    /**
     * Clears pointers and removes the posted recover check once the view leaves the window.
     */
    @Override protected void onDetachedFromWindow(){reset();super.onDetachedFromWindow();}
    /**
     * Draws a filled rounded panel with an outline, both in warmer colors when active.
     */
    private void panel(Canvas canvas,RectF rect,boolean active){float radius=getHeight()*.025f;paint.setStyle(Paint.Style.FILL);paint.setColor(active?Color.argb(210,215,92,28):Color.argb(155,15,19,24));canvas.drawRoundRect(rect,radius,radius,paint);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(getHeight()*.003f);paint.setColor(active?Color.rgb(255,190,105):Color.argb(180,225,230,235));canvas.drawRoundRect(rect,radius,radius,paint);}
    private void line(Canvas canvas,float startX,float startY,float endX,float endY){canvas.drawLine(startX,startY,endX,endY,paint);}
    /**
     * Icons are drawn in unit coordinates: the canvas is moved to the rect center and scaled so
     * one unit is 34% of the smaller side, which also scales the 0.12 stroke; save/restore undoes
     * this.
     */
    private void icon(Canvas canvas,RectF rect,int id){canvas.save();canvas.translate(rect.centerX(),rect.centerY());float size=Math.min(rect.width(),rect.height())*.34f;canvas.scale(size,size);paint.setColor(Color.WHITE);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.12f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);Path path=new Path();switch(id){
    case 0: canvas.drawRoundRect(new RectF(-.38f,-.90f,.38f,.90f),.12f,.12f,paint); for(float row=-.45f;row<.7f;row+=.30f)line(canvas,-.22f,row,.22f,row); line(canvas,.66f,.30f,.66f,-.50f); line(canvas,.47f,-.30f,.66f,-.50f); line(canvas,.85f,-.30f,.66f,-.50f); break;
    case 1: canvas.drawRoundRect(new RectF(-.80f,-.65f,.80f,.15f),.12f,.12f,paint); for(float section=-.50f;section<.7f;section+=.32f)line(canvas,section,-.46f,section,-.06f); line(canvas,.65f,.65f,-.65f,.65f); line(canvas,-.35f,.40f,-.65f,.65f); line(canvas,-.35f,.90f,-.65f,.65f); break;
    case 2: canvas.drawCircle(0,0,.65f,paint); canvas.drawArc(new RectF(-1,-1,1,1),145,70,false,paint); canvas.drawArc(new RectF(-1,-1,1,1),-35,70,false,paint); paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(1f); paint.setFakeBoldText(true); canvas.drawText("P",0,.35f,paint); break;
    case 3: path.moveTo(-.65f,.80f); path.lineTo(.25f,-.10f); path.lineTo(.65f,-.08f); path.lineTo(.9f,-.4f); path.lineTo(.9f,-.8f); path.lineTo(.55f,-.5f); path.lineTo(.3f,-.75f); path.lineTo(.6f,-1f); path.lineTo(.17f,-.93f); path.lineTo(-.10f,-.60f); path.lineTo(-.05f,-.25f); path.lineTo(-.9f,.6f); path.close(); canvas.drawPath(path,paint); break;
    case 4: canvas.drawArc(new RectF(-.80f,-.80f,.80f,.80f),-40f,290f,false,paint); path.moveTo(.64f,-.54f); path.lineTo(.72f,-1f); path.moveTo(.64f,-.54f); path.lineTo(.16f,-.60f); canvas.drawPath(path,paint); line(canvas,-.25f,.25f,.25f,-.25f); line(canvas,-.25f,-.25f,.25f,.25f); break;
    case 5: canvas.drawRoundRect(new RectF(-.95f,-.55f,.95f,.65f),.15f,.15f,paint); canvas.drawCircle(0,.05f,.35f,paint); line(canvas,-.50f,-.55f,-.35f,-.85f); line(canvas,-.35f,-.85f,.35f,-.85f); line(canvas,.35f,-.85f,.50f,-.55f); break;
    case 6: path.moveTo(-.90f,-.65f); path.lineTo(-.30f,-.90f); path.lineTo(.30f,-.65f); path.lineTo(.90f,-.90f); path.lineTo(.90f,.65f); path.lineTo(.30f,.90f); path.lineTo(-.30f,.65f); path.lineTo(-.90f,.90f); path.close(); canvas.drawPath(path,paint); line(canvas,-.30f,-.90f,-.30f,.65f); line(canvas,.30f,-.65f,.30f,.90f); break;
    // A wider stroke gives the two bars of this icon their thickness.
    case 7: paint.setStrokeWidth(.30f); line(canvas,-.35f,-.70f,-.35f,.70f); line(canvas,.35f,-.70f,.35f,.70f); break;
    default: break;}
    // Only the stroke cap is reset here, since panel and onDraw set the style, color and width
    // they need each time.
    canvas.restore(); paint.setStrokeCap(Paint.Cap.BUTT);}
    /**
     * A button lights while any pointer holds it or while it is being dragged. Digital steering
     * draws two halves, each lit by the sign of axis, with chevrons. Analog steering draws a track
     * and a knob shifted by axis times 38% of the width.
     */
    @Override protected void onDraw(Canvas canvas){for(int i=0;i<buttons.length;i++){RectF rect=buttons[i];boolean active=held(i)||(editing&&dragged==i);panel(canvas,rect,active);icon(canvas,buttons[i],i);}if(digitalSteering){float gap=steer.width()*.025f;RectF left=new RectF(steer.left,steer.top,steer.centerX()-gap,steer.bottom),right=new RectF(steer.centerX()+gap,steer.top,steer.right,steer.bottom);panel(canvas,left,axis<0||(editing&&dragged==8));panel(canvas,right,axis>0||(editing&&dragged==8));paint.setColor(Color.WHITE);paint.setStrokeWidth(getHeight()*.006f);float s=steer.height()*.22f,cy=steer.centerY();for(int side:new int[]{-1,1}){float cx=side<0?left.centerX():right.centerX();line(canvas,cx-side*s,cy-s,cx+side*s,cy);line(canvas,cx+side*s,cy,cx-side*s,cy+s);}}else{panel(canvas,steer,steeringPointer>=0||(editing&&dragged==8));paint.setColor(Color.argb(150,230,235,240));paint.setStrokeWidth(getHeight()*.005f);canvas.drawLine(steer.left+steer.width()*.12f,steer.centerY(),steer.right-steer.width()*.12f,steer.centerY(),paint);paint.setStyle(Paint.Style.FILL);paint.setColor(steeringPointer>=0?Color.rgb(255,170,80):Color.WHITE);canvas.drawCircle(steer.centerX()+axis*steer.width()*.38f,steer.centerY(),steer.height()*.23f,paint);}}
}
