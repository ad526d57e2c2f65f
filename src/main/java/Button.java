import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button {
   // States
   static final byte INACTIVE = 0;
   static final byte ACTIVE = 1;

   // Display modes
   static final byte DISPLAY_MODE = 1;
   static final byte TRANSPARENT_MODE = 2;

   public int left;
   public int top;
   public int width;
   public int height;
   public byte state = INACTIVE;
   public byte mode = DISPLAY_MODE;
   public Image[] images;
   public Sprite sprite;
   public int[] colors = { 0, 0xFF0000 };
   public String label = "button";
   public int textColor = 0;
   public int labelX;
   public int labelY;

   public static byte buttonCount;

   /**
    * The images array is non-null here, so paint takes the image branch rather than drawing the
    * label.
    */
   public Button() {
      // Constructs an inactive button with an unspecified size and location
      // and the default labeling information
      this.images = new Image[2];
   }

   public Button(int left, int top, Image image_inactive, Image image_active) {

      // Constructs an inactive button at the specified location,
      // sized from its images
      this.state = INACTIVE;
      this.left = left;
      this.top = top;

      if (this.images == null) {
         this.images = new Image[2];
      }
      try {
         this.images[0] = image_inactive;
      } catch (Exception e) {
      }
      try {
         this.images[1] = image_active;
      } catch (Exception e) {
      }
      // A missing active image falls back to the inactive one, so a pressed button still draws.
      if (this.images[1] == null && this.images[0] != null) {
         this.images[1] = this.images[0];
      }
      // Size comes from the inactive image first; with no images, width and height stay 0 and the
      // rectangle test never hits.
      if (this.images[0] != null) {
         this.width = this.images[0].getWidth();
         this.height = this.images[0].getHeight();
      } else {
         if (this.images[1] != null) {
            this.width = this.images[1].getWidth();
            this.height = this.images[1].getHeight();
         }
      }
      this.mode = DISPLAY_MODE;
      // The counter is shared by all buttons, giving labels like button1, button2.
      ++Button.buttonCount;
      this.label = "button" + Button.buttonCount;
   }

   public final boolean hitTest(int x, int y) {
      boolean collision = false;

		// Determines whether the specified point is contained within the
      // currently active button's display area on the screen
      // hitTest can only go to true when system state is inactive
      // see release() for how an active state is confirmed
      // if state=active then we must confirm before returning true.
      if (this.state == INACTIVE) {
         // Transparent mode uses pixel collision against the image, so touches on transparent
         // pixels do not count.
         if (this.mode == TRANSPARENT_MODE && this.images != null) {
            if (this.sprite == null) {
               // A 2x2 sprite stands in for the touch point and is created once.
               this.sprite = new Sprite(Image.createImage(2, 2));
            }
            this.sprite.setPosition(x, y);
            if (this.images[0] != null) {
               collision = this.sprite
					.collidesWith(this.images[0], this.left, this.top, true);
            } else {
               collision = this.sprite
					.collidesWith(this.images[1], this.left, this.top, true);
            }
         } else {
            // The bounds are exclusive, so a touch exactly on an edge pixel misses.
            if (x > this.left && x < this.left + this.width && y > this.top
               && y < this.top + this.height) {
               collision = true;
            }
         }
         // Only a hit moves the button to ACTIVE; a miss leaves it INACTIVE.
         if (collision) {
            this.state = ACTIVE;
         }
      }
      return collision;
   }

   public final boolean release(int x, int y) {

      // Sets the button to the inactive state
      // after its release from an active state
      // if still inside the hot spot after release
      // then return TRUE (e.g. confirmed)

      boolean result = false;

      if (this.state == ACTIVE) {
         // Resetting to INACTIVE lets hitTest run again; it returns true only if the release point
         // is still inside.
         this.state = INACTIVE;
         this.hitTest(x, y);
         if (this.state == ACTIVE) {
            this.state = INACTIVE;
            result = true;
         }
      }
      return result;
   }

   public final void paint(Graphics g) {
      if (this.images != null) {
         // The state byte, 0 or 1, doubles as the index into images and colors.
         if (this.images[this.state] != null) {
            g.drawImage(this.images[this.state], this.left, this.top,
               Graphics.TOP | Graphics.LEFT);
         }
      } else {
         // A colour of -1 skips the fill and draws only the label.
         if (this.colors[this.state] != -1) {
            g.setColor(this.colors[this.state]);
            g.fillRect(this.left, this.top, this.width, this.height);
         }
         g.setColor(this.textColor);
         g.drawString(this.label, this.labelX, this.labelY, Graphics.TOP
				| Graphics.LEFT);
      }
   }

}
