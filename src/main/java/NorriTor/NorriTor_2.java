/*
 * Shows one RacerCanvas, built on the first startApp; later starts return early so the canvas and
 * its state survive pause and resume. destroyApp drops it and tells the platform.
 */
package NorriTor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NorriTor_2 extends MIDlet
{
    private RacerCanvas canvas;
    private Display display;


    public NorriTor_2() {}

    public void startApp()
    {
	if(canvas != null)
	{
	    return;
	}
	else
	{
	    canvas = new RacerCanvas(this);
	    display = Display.getDisplay(this);
	    display.setCurrent(canvas);
	}
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean destroy) {
    try
    {
	canvas = null;
	notifyDestroyed();
    }
    catch(Exception e)
    {
	e.printStackTrace();
    }
    }
}
