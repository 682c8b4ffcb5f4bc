package com.torderel.vibrationreminder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the pattern graph and reads and writes shared state on VibPat: graph size, the point
 * arrays and the test cursor.
 */
class VibPatGraph extends View {
    private final Paint gridPaint = new Paint();    //Pre allocate paint object during class creation
    private final Paint pathPaint = new Paint();

    public VibPatGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        //Divide graph in to Squares of various size based on width of the panel, number squares along x = 20
        int dimension = getWidth()/(20);

        //offset from left edge of panel
        int offset = getLeft();

        // Example: width 1085 gives dimension 54, so graphWidth is 1080; height 500 gives
        // graphHeight 9*54 = 486.
        graphWidthUpdate(dimension);

        //The grid is drawn up to the width computed for this draw
        int gridWidth = VibPat.graphWidth;

        int bottom = VibPat.graphHeight;

        // Clear the grid
        gridPaint.setAntiAlias(false);
        gridPaint.setColor(Color.BLACK);

        // Painting black over the previous frame clears it before the grid lines are drawn.
        canvas.drawRect(offset, 0, gridWidth, bottom, gridPaint);

        //Paint Dark green.
        int colorDarkGreen = Color.parseColor("#0E3A00");
        gridPaint.setColor(colorDarkGreen);
        gridPaint.setStrokeWidth(1);

        //Horizontal lines
        for (int y = bottom; y >= 0; y -= dimension){
            canvas.drawLine(offset, y, gridWidth, y, gridPaint);
        }

        //Lighter green
        int colorLightGreen = Color.parseColor("#2C4B1A");

        int columns = 0;

        //Vertical Lines along x extent of grid panel - mark time steps
        for (int x = offset; x <= gridWidth; x += dimension){
            int modCol = columns%4; // Get the remainder when divided by 4

            // Every 4th line and the borders are drawn thicker in light green
            if (modCol == 0 || x == offset || x == gridWidth) {
                gridPaint.setStrokeWidth(2);
                gridPaint.setColor(colorLightGreen);
            }

            canvas.drawLine(x, 0, x, bottom, gridPaint);

            if (modCol == 0){
                gridPaint.setStrokeWidth(1);
                gridPaint.setColor(colorDarkGreen);}

            columns++;}

        // White paint
        pathPaint.setAntiAlias(false);
        pathPaint.setColor(Color.WHITE);
        pathPaint.setStrokeWidth(3);

        int pointCount;

        // Points are converted only once after a load. Clearing the flag makes later draws reuse
        // renderPoints.
        if (VibPat.loaded){
            VibPat.loaded = false;
            pointCount = VibPat.points.size();
            VibPat.drawPoints = new float[pointCount];

            // points holds x,y pairs, so its size must be even.
            for (int i=0; i<pointCount; i+=2){
                // x: time in ms scaled to a 5 second graph width
                VibPat.drawPoints[i] = (VibPat.points.get(i)*VibPat.graphWidth/5000);
                VibPat.drawPoints [i+1] = (VibPat.points.get(i+1) *(1+VibPat.graphHeight));
                //extract pixel values for y end
                VibPat.drawPoints [i+1] = VibPat.drawPoints[i+1] + 4 + (-8*VibPat.points.get(i+1));
            }
            VibPat.renderPoints = VibPat.drawPoints.clone();
        }

        int renderCount = VibPat.renderPoints.length;

        canvas.drawLines(VibPat.renderPoints, pathPaint);

        // Markers appear only when there are more than two points. The red end marker is drawn
        // last so it sits on top of the green one.
        if (VibPat.renderPoints.length >4){

            //Green circle first
            gridPaint.setColor(Color.GREEN);
            canvas.drawCircle(VibPat.renderPoints[0]+2.0F+1.0F, VibPat.renderPoints[1], 4.0F, gridPaint);

            //Red Circle second to be on top
            gridPaint.setColor(Color.RED);
            canvas.drawCircle(VibPat.renderPoints[renderCount-2]+2.0F, VibPat.renderPoints[renderCount-1], 4.0F, gridPaint);
        }

        //Add text after cursor
        int fontSize = dimension * 2 /3;
        // The 20 squares span 5 s, so 4 squares are one second and each label marks one second.
        int spacing = dimension * 4;

        int seconds = 1;
        //Mark every 4th minor division has value added
        for (int x = offset + spacing; x <= gridWidth; x += spacing){
            //Pick a different color
            gridPaint.setColor(Color.CYAN);
            gridPaint.setTextSize(fontSize);
            // A baseline of fontSize keeps the label inside the top edge.
            canvas.drawText(seconds + "s", x - fontSize , 0 + fontSize, gridPaint);
            seconds += 1;
        }

        if (VibPat.testing) {
            //Draw circle at test coordinates along view
            int colorPink = Color.parseColor("#f20894");
            gridPaint.setColor(colorPink);
            canvas.drawCircle(VibPat.graphCursorX, VibPat.graphCursorY, VibPat.paddingPx, gridPaint);
        }

    }

    private void graphWidthUpdate(int dimension) {
        //Pix value for graph horizontal extent (x-pix)
        VibPat.graphWidth = dimension * 20;

        //Pix values for vertical extent (y-pix)
        VibPat.graphHeight = getHeight()/dimension*dimension;
    }


}
