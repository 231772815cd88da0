/*
 * Renders the game screen onto an ImageView from the shared static fields of GameState and from
 * the static bitmaps and matrices held here. While gameState is 0, onDraw paints its layers in a
 * fixed order: the floor colour, walls, active fuel, the exit, the alien, the target marker, the
 * view mask, the player sprite, and then the clock, sound, fuel and alien readouts. Drawing also
 * advances the alien and player animation frames, clearing the step-ready flags in GameState, and
 * writes the pixel centres back into GameState. States 1 to 3 only clear the screen to black.
 */
package net.alnero.alien20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import unnamed.GameState;

public class DrawBoard extends ImageView {

    /**
     * onDraw draws these bitmaps without checking them while gameState is 0, so each one has to be
     * assigned before the view first draws in that state.
     */
    public static Bitmap wallTile = null;
    public static Bitmap fuelTile = null;
    public static Bitmap fuelIcon = null;
    public static Bitmap viewMask = null;
    public static Bitmap soundOffIcon = null;
    public static Bitmap alienWarningIcon = null;
    public static Bitmap exitIcon = null;
    public static Bitmap exitDoorIcon = null;
    public static Bitmap nodeTile = null;
    public static Bitmap clickTile = null;
    public static Bitmap targetMarker = null;
    public static Bitmap crossingTile = null;

    /**
     * Frame lists indexed by GameState.alienFrame and playerFrame. The cycling in onDraw only
     * produces indexes 1 to frameCount-1, so frame 0 appears only when a frame index is set to it
     * directly, as the player's rest pose is.
     */
    public static ArrayList<Bitmap> playerFrames = new ArrayList<Bitmap>();
    public static ArrayList<Bitmap> alienFrames = new ArrayList<Bitmap>();

    /**
     * One matrix is shared by the alien, the view mask and the player in turn; each use begins
     * with reset(), so no transform carries over from the previous sprite.
     */
    public static Matrix transform = new Matrix();

    /**
     * onDraw only reads these matrices, so the exit and its door appear wherever the matrices
     * point when a frame is drawn.
     */
    public static Matrix exitMatrix = new Matrix();
    public static Matrix exitDoorMatrix = new Matrix();

    private Context context = null;
    private Paint paint = new Paint();
    Integer index;


    public DrawBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        switch (GameState.gameState) {


            case 0:
                // Draw playground
                canvas.drawPaint(paint);
                canvas.drawColor(0xFF0A0A0A);


                // Draw walls
                for (index = 1; index <= GameState.wallCount; index++) {
                    // Walls are read from index 1 up to and including wallCount, so slot 0 is
                    // never drawn. A tile coordinate becomes pixels by multiplying by tileSize:
                    // wall (3, 2) with tileSize 40 lands at (120, 80).
                    canvas.drawBitmap(wallTile, GameState.wallX[index] * GameState.tileSize, GameState.wallY[index] * GameState.tileSize, paint);
                }


                // Draw fuel
                for (index = 1; index <= GameState.fuelCount; index++) {
                    // Fuel that has been collected stays in the arrays but is skipped while its
                    // fuelActive flag is false, so fuelCount remains the total that the tally
                    // shows.
                    if (GameState.fuelActive[index]) {
                        canvas.drawBitmap(fuelTile, GameState.fuelX[index] * GameState.tileSize, GameState.fuelY[index] * GameState.tileSize, paint);
                    }
                }


                // Draw exit
                canvas.drawBitmap(exitIcon, exitMatrix, paint);
                canvas.drawBitmap(exitDoorIcon, exitDoorMatrix, paint);


                // Draw alien
                GameState.alienPixelX = GameState.alienX * GameState.tileSize + (int) (GameState.tileSize / 2);
                // The alien is placed at the centre of its tile: with tileSize 40 and alienX 3,
                // that is 3*40 + 20 = 140.
                GameState.alienPixelY = GameState.alienY * GameState.tileSize + (int) (GameState.tileSize / 2);

                // Each set alienStepReady advances the alien by one frame and is cleared here, so
                // the animation moves once per step however often the view redraws.
                if (GameState.alienStepReady) {
                    GameState.alienStepReady = false;

                    GameState.alienFrame++;
                    // The wrap returns to 1 and skips frame 0: with alienFrameCount 4, the frames
                    // run 1, 2, 3, 1, ...
                    if (GameState.alienFrame > GameState.alienFrameCount - 1) {
                        GameState.alienFrame = 1;
                    }
                }

                // The sprite is first shifted so its centre sits on the origin, then rotated, then
                // moved to the tile centre. Rotating before the first shift would swing the sprite
                // around its corner instead of its centre.
                transform.reset();
                transform.postTranslate(-alienFrames.get(GameState.alienFrame).getWidth()/2, -alienFrames.get(GameState.alienFrame).getHeight()/2);
                // Directions 0 to 3 turn the sprite by quarter turns; any other value leaves it
                // unrotated.
                switch (GameState.alienDirection) {
                    case 0:
                        transform.postRotate(0);
                        break;
                    case 1:
                        transform.postRotate(90);
                        break;
                    case 2:
                        transform.postRotate(180);
                        break;
                    case 3:
                        transform.postRotate(270);
                        break;
                }
                transform.postTranslate(GameState.alienPixelX, GameState.alienPixelY);
                canvas.drawBitmap(alienFrames.get(GameState.alienFrame), transform, paint);


                // Draw target
                GameState.playerPixelX = GameState.playerX * GameState.tileSize + (int) (GameState.tileSize / 2);
                GameState.playerPixelY = GameState.playerY * GameState.tileSize + (int) (GameState.tileSize / 2);
                // The marker is shown only while movingToTarget holds and both selected
                // coordinates are set. It is placed one tile left of and above the selected tile's
                // corner: selectedX 5 with tileSize 40 gives x = 160.
                if ((GameState.selectedX != null) && (GameState.selectedY != null) && (GameState.movingToTarget)) {
                    canvas.drawBitmap(targetMarker, GameState.selectedX * GameState.tileSize - GameState.tileSize, GameState.selectedY * GameState.tileSize - GameState.tileSize, paint);
                }


                // Draw player
                GameState.playerPixelX = GameState.playerX * GameState.tileSize + (int) (GameState.tileSize / 2);
                GameState.playerPixelY = GameState.playerY * GameState.tileSize + (int) (GameState.tileSize / 2);
                transform.reset();
                transform.postTranslate(-viewMask.getWidth()/2, -viewMask.getHeight()/2);
                transform.postTranslate(GameState.playerPixelX, GameState.playerPixelY);
                // The view mask is drawn after the board, alien and marker so that it covers them,
                // and before the player sprite so that the player stays on top. Its centre is
                // placed on the player's tile centre.
                canvas.drawBitmap(viewMask, transform, null);


                // Draw movement
                if ((GameState.probe1 == 9) || (GameState.probe2 == 9) || (GameState.probe3 == 9)) {
                    // If any of the three probes equals 9, the player is held on frame 0 whatever
                    // the step flag says.
                    GameState.playerFrame = 0;
                }
                else {
                    // Otherwise a pending step advances the frame with the same wrap to 1 as the
                    // alien. With no pending step, the frame holds while the player moves to a
                    // target and drops to rest frame 0 when it does not.
                    if (GameState.playerStepReady) {
                        GameState.playerStepReady = false;
                        GameState.playerFrame++;
                        if (GameState.playerFrame > GameState.playerFrameCount - 1)
                            GameState.playerFrame = 1;
                    }
                    else {
                        if (!GameState.movingToTarget) {
                            GameState.playerFrame = 0;
                        }
                    }
                }

                transform.reset();
                transform.postTranslate(-playerFrames.get(GameState.playerFrame).getWidth()/2, -playerFrames.get(GameState.playerFrame).getHeight()/2);
                switch (GameState.direction) {
                    case 0:
                        transform.postRotate(0);
                        break;
                    case 1:
                        transform.postRotate(90);
                        break;
                    case 2:
                        transform.postRotate(180);
                        break;
                    case 3:
                        transform.postRotate(270);
                        break;
                }
                transform.postTranslate(GameState.playerPixelX, GameState.playerPixelY);
                canvas.drawBitmap(playerFrames.get(GameState.playerFrame), transform, paint);


                // Draw clock
                paint.setColor(GameState.clockColor);
                paint.setFakeBoldText(true);
                paint.setTextSize((int)GameState.clockTextSize);
                // The clock is right-aligned by measuring its text width and ending the text 10
                // pixels from the right edge.
                Float scoreWidth = paint.measureText(GameState.timeText);
                canvas.drawText(GameState.timeText, GameState.screenWidth-scoreWidth-10, GameState.screenHeight-(int)((GameState.iconSize-16)/2)-(int)(GameState.tileSize/2), paint);
                // Resetting the paint to opaque black matters because drawBitmap with this paint
                // uses the paint's alpha; without the reset, later bitmaps would take the alpha of
                // the last text colour.
                paint.setColor(0xFF000000);


                // Draw sound-off icon
                if (!GameState.soundOn) {
                    canvas.drawBitmap(soundOffIcon, GameState.screenWidth-GameState.iconSize-GameState.tileSize+(int)(GameState.tileSize/2), (int)(GameState.tileSize/2), paint);
                }


                // Draw fuel tally
                paint.setColor(0xAA000000);
                // Because of the 0xAA alpha set just before, the fuel icon is drawn partly
                // transparent; the text colour set next replaces that colour before the tally is
                // written.
                canvas.drawBitmap(fuelIcon, (int)(GameState.tileSize/2), GameState.screenHeight-GameState.iconSize-(int)(GameState.tileSize/2), paint);
                paint.setColor(GameState.fuelTextColor);
                paint.setFakeBoldText(true);
                paint.setTextSize(GameState.fuelTextSize);
                // The tally reads as collected over total, for example "3 / 7".
                canvas.drawText(GameState.fuelCollected + " / " + GameState.fuelCount, GameState.iconSize + (int)(GameState.tileSize/2)+ 10,GameState.screenHeight - (int)((GameState.iconSize-16)/2) - (int)(GameState.tileSize/2), paint);
                paint.setColor(0xFF000000);


                // Draw alien alert
                if (GameState.alienAlerted) {
                    canvas.drawBitmap(alienWarningIcon, (int) (GameState.tileSize / 2), (int) (GameState.tileSize / 2), paint);
                }


                // Draw alien distance
                if (GameState.alienDistance <= GameState.alertRadius) {
                    // The distance appears only within alertRadius and is formatted with one
                    // decimal, so 2.46 is shown as "2.5".
                    paint.setTextSize(GameState.distanceTextSize);
                    paint.setColor(GameState.distanceTextColor);
                    paint.setFakeBoldText(true);
                    canvas.drawText(String.format("%.1f",GameState.alienDistance), (int)(GameState.tileSize/2) + GameState.iconSize + 10, (int)(GameState.tileSize/2) + GameState.iconSize - (int)((GameState.iconSize-16)/2), paint);
                }


            break;


            case 1:
                canvas.drawColor(0xFF000000);
                break;


            case 2:
                canvas.drawColor(0xFF000000);
                break;


            case 3:
                canvas.drawColor(0xFF000000);
                break;
        }
    }

    /**
     * Loads count drawables named fileName_0 to fileName_(count-1), so "alien" with 3 gives
     * alien_0, alien_1 and alien_2. Each is scaled to a spriteSize square with filtering, and list
     * position becomes the frame index used by onDraw. A name with no resource yields id 0, which
     * getDrawable rejects with an exception, and each resource has to be a BitmapDrawable for the
     * cast to succeed.
     */
    public final ArrayList<Bitmap> loadFrames(String fileName, int count) {
        ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
        frames.clear();

        for (int i=0; i < count; i++) {
            String frameName = fileName + "_" + i;
            int resID = context.getResources().getIdentifier(frameName, "drawable", context.getPackageName());
            frames.add(Bitmap.createScaledBitmap(((BitmapDrawable) context.getResources().getDrawable(resID)).getBitmap(), GameState.spriteSize, GameState.spriteSize, true));
        }

        return frames;

    }
}
