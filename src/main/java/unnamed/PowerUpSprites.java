/*
 * Loads the two throw pictures in init and cuts each into two equal-width frames in createSprites,
 * which must run after init. The canvas argument is not kept.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import calveNia.GameCanvas;

/**
 * What the spider throws: pb back at the bat and pf forward at the flyer, 2 frames each.
 */
public class PowerUpSprites {

    public Sprite pb, pf;
    private Image pbImage, pfImage;

    public PowerUpSprites(GameCanvas canvas) {
    }

    public void init() {
        try {
            pbImage = Image.createImage("/res/pb.png");
            pfImage = Image.createImage("/res/pf.png");
        } catch (IOException e) {
            System.out.println("Exception loadImage--PowerUpSprites " + e);
        }
    }

    public void createSprites() {
        // Each frame is half the sheet's width, so a 32 px sheet gives two 16 px frames. With an
        // odd width, the last column is left out.
        pb = new Sprite(pbImage, pbImage.getWidth() / 2, pbImage.getHeight());
        pf = new Sprite(pfImage, pfImage.getWidth() / 2, pfImage.getHeight());
    }
}
