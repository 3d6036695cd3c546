import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageCanvas extends Canvas
{
    ImageCanvas(HebrewRenderer controller)
	{

	}
	
	protected final void paint(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		g.setColor(0, 0, 0);
        Image image = null;
        try
        {
            // On IOException image stays null and the getWidth call below throws.
            InputStream in = getClass().getResourceAsStream("chumashon.png");
            image = Image.createImage(in);
            in.close();
        }
        catch (IOException e)
        {
        }
		int sw = getWidth();
		int sh = getHeight();
        int ow = image.getWidth();
        int oh = image.getHeight();
        int tw = (sw < ow) ? sw : ow;
        // The height keeps the aspect ratio: a 200x100 image on a 120-wide canvas gives tw 120,
        // th 60.
        int th = tw * oh / ow;
        if (th > sh)
        {
            th = sh;
            // When the height would exceed the canvas, the scale is taken from the height instead.
            tw = th * ow / oh;
        }
		int[] sf = new int[ow * oh];
        image.getRGB(sf, 0, ow, 0, 0, ow, oh);
        int[] tf = new int[tw * th];
        int y, x;
        // Nearest-neighbour scaling of the source pixels into the target size
        for (y = 0; y < th; y ++)
        {
        	final int row = y * tw;
			// Row offset of the nearest source row: for oh 100, th 60, y 30 it is row 50 times ow.
			final int src = y * oh / th * ow;
        	for (x = 0; x < tw; x ++)
            {
                tf[row + x] = sf[src + x*ow/tw];
            }
        }
        image = Image.createRGBImage(tf, tw, th, true);
        g.drawImage(image, sw / 2, sh / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
}
