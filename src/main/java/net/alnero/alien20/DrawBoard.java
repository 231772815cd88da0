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

    public static Bitmap floorTile = null;
    public static Bitmap blockTile = null;
    public static Bitmap hudIconLeft = null;
    public static Bitmap playerSprite = null;
    public static Bitmap hudIconRight = null;
    public static Bitmap soundIcon = null;
    public static Bitmap controlLeft = null;
    public static Bitmap controlRight = null;
    public static Bitmap shieldBitmap = null;
    public static Bitmap reserveBitmap = null;
    public static Bitmap targetMarker = null;
    public static Bitmap extraBitmap = null;

    public static ArrayList<Bitmap> playerFrames = new ArrayList<Bitmap>();
    public static ArrayList<Bitmap> alienFrames = new ArrayList<Bitmap>();

    public static Matrix transform = new Matrix();

    public static Matrix controlMatrixLeft = new Matrix();
    public static Matrix controlMatrixRight = new Matrix();

    private Context context = null;
    private Paint paint = new Paint();
    Integer index;


    public DrawBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    @Override
    protected void onDraw(Canvas canvas) {

        switch (GameState.gameStatus) {


            case 0:
                // Draw playground
                canvas.drawPaint(paint);
                canvas.drawColor(0xFF0A0A0A);


                // Draw floor
                for (index = 1; index <= GameState.floorCount; index++) {
                    canvas.drawBitmap(floorTile, GameState.floorX[index] * GameState.tileSize, GameState.floorY[index] * GameState.tileSize, paint);
                }


                // Draw blocks
                for (index = 1; index <= GameState.blockCount; index++) {
                    if (GameState.blockVisible[index]) {
                        canvas.drawBitmap(blockTile, GameState.blockX[index] * GameState.tileSize, GameState.blockY[index] * GameState.tileSize, paint);
                    }
                }


                // Draw controls
                canvas.drawBitmap(controlLeft, controlMatrixLeft, paint);
                canvas.drawBitmap(controlRight, controlMatrixRight, paint);


                // Draw alien
                GameState.alienPixelX = GameState.alienX * GameState.tileSize + (int) (GameState.tileSize / 2);
                GameState.alienPixelY = GameState.alienY * GameState.tileSize + (int) (GameState.tileSize / 2);

                if (GameState.alienFrameTick) {
                    GameState.alienFrameTick = false;

                    GameState.alienFrame++;
                    if (GameState.alienFrame > GameState.alienFrameCount - 1) {
                        GameState.alienFrame = 1;
                    }
                }

                transform.reset();
                transform.postTranslate(-alienFrames.get(GameState.alienFrame).getWidth()/2, -alienFrames.get(GameState.alienFrame).getHeight()/2);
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
                if ((GameState.targetX != null) && (GameState.targetY != null) && (GameState.playerMoving)) {
                    canvas.drawBitmap(targetMarker, GameState.targetX * GameState.tileSize - GameState.tileSize, GameState.targetY * GameState.tileSize - GameState.tileSize, paint);
                }


                // Draw player
                GameState.playerPixelX = GameState.playerX * GameState.tileSize + (int) (GameState.tileSize / 2);
                GameState.playerPixelY = GameState.playerY * GameState.tileSize + (int) (GameState.tileSize / 2);
                transform.reset();
                transform.postTranslate(-playerSprite.getWidth()/2, -playerSprite.getHeight()/2);
                transform.postTranslate(GameState.playerPixelX, GameState.playerPixelY);
                canvas.drawBitmap(playerSprite, transform, null);


                // Draw movement
                if ((GameState.moveState == 9) || (GameState.turnState == 9) || (GameState.actionState == 9)) {
                    GameState.playerFrame = 0;
                }
                else {
                    if (GameState.playerFrameTick) {
                        GameState.playerFrameTick = false;
                        GameState.playerFrame++;
                        if (GameState.playerFrame > GameState.playerFrameCount - 1)
                            GameState.playerFrame = 1;
                    }
                    else {
                        if (!GameState.playerMoving) {
                            GameState.playerFrame = 0;
                        }
                    }
                }

                transform.reset();
                transform.postTranslate(-playerFrames.get(GameState.playerFrame).getWidth()/2, -playerFrames.get(GameState.playerFrame).getHeight()/2);
                switch (GameState.playerDirection) {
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


                // Draw score
                paint.setColor(GameState.scoreColor);
                paint.setFakeBoldText(true);
                paint.setTextSize((int)GameState.scoreTextSize);
                Float scoreWidth = paint.measureText(GameState.scoreText);
                canvas.drawText(GameState.scoreText, GameState.screenWidth-scoreWidth-10, GameState.screenHeight-(int)((GameState.iconSize-16)/2)-(int)(GameState.tileSize/2), paint);
                paint.setColor(0xFF000000);


                // Draw pause button
                if (!GameState.pauseHidden) {
                    canvas.drawBitmap(hudIconRight, GameState.screenWidth-GameState.iconSize-GameState.tileSize+(int)(GameState.tileSize/2), (int)(GameState.tileSize/2), paint);
                }


                // Draw blocks status
                paint.setColor(0xAA000000);
                canvas.drawBitmap(hudIconLeft, (int)(GameState.tileSize/2), GameState.screenHeight-GameState.iconSize-(int)(GameState.tileSize/2), paint);
                paint.setColor(GameState.blockTextColor);
                paint.setFakeBoldText(true);
                paint.setTextSize(GameState.blockTextSize);
                canvas.drawText(GameState.blockCounter + " / " + GameState.blockCount, GameState.iconSize + (int)(GameState.tileSize/2)+ 10,GameState.screenHeight - (int)((GameState.iconSize-16)/2) - (int)(GameState.tileSize/2), paint);
                paint.setColor(0xFF000000);


                // Draw sound button
                if (GameState.soundOn) {
                    canvas.drawBitmap(soundIcon, (int) (GameState.tileSize / 2), (int) (GameState.tileSize / 2), paint);
                }


                // Draw counter
                if (GameState.counterValue <= GameState.counterLimit) {
                    paint.setTextSize(GameState.counterTextSize);
                    paint.setColor(GameState.counterTextColor);
                    paint.setFakeBoldText(true);
                    canvas.drawText(String.format("%.1f",GameState.counterValue), (int)(GameState.tileSize/2) + GameState.iconSize + 10, (int)(GameState.tileSize/2) + GameState.iconSize - (int)((GameState.iconSize-16)/2), paint);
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
