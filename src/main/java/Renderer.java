import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
	The Renderer class is the canvas every scene draws through. It
	holds one display list of rectangles, texts, images and frame
	sprites, runs the game loop, passes keys to the scene manager
	and keeps records in the record store.
*/
public class Renderer extends Canvas implements Runnable
{
	//item kinds
	static final int RECT = 0;
	static final int TEXT = 1;
	static final int IMAGE = 2;
	static final int SPRITE = 3;
	
	//one entry of the display list
	class Item
	{
		int kind;
		int x, y, w, h;
		int color;
		boolean visible = true;
		String text;
		Image image;
		int frames; //frame set id of a sprite
		int frame; //current frame of a sprite
		int delay; //ms per frame, 0 holds the frame
		long lastStep; //time of the last frame change
	}
	
	private PrjStart midlet; //the application
	private SceneManager sceneMan; //the scene manager
	
	private Vector items = new Vector(); //display list, a handle is an index
	private Vector frameSets = new Vector(); //loaded frame sets (Image[])
	private Vector marks = new Vector(); //marks, {items, frame sets} at each
	
	private boolean running = true;
	private int frameDelay = 100;
	private Random rand = new Random();
	private Font font = Font.getDefaultFont();
	
	public Renderer(PrjStart m, SceneManager sm)
	{
		midlet = m;
		sceneMan = sm;
		sceneMan.initialize(this);
		
		new Thread(this).start(); //the game loop
	}
	
	public void run()
	{
		while(running)
		{
			sceneMan.update();
			animate(getTime());
			repaint();
			
			try{Thread.sleep(frameDelay);}catch(InterruptedException e){}
		}
	}
	
	//advances every animated sprite whose delay has passed
	private void animate(long time)
	{
		synchronized(items)
		{
			for(int i=0; i < items.size(); i++)
			{
				Item it = (Item) items.elementAt(i);
				if(it.kind == SPRITE && it.delay > 0 && time - it.lastStep >= it.delay)
				{
					it.frame = (it.frame + 1) % frames(it).length;
					it.lastStep = time;
				}
			}
		}
	}
	
	protected void paint(Graphics g)
	{
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		synchronized(items)
		{
			for(int i=0; i < items.size(); i++)
			{
				Item it = (Item) items.elementAt(i);
				if(!it.visible)
					continue;
				
				g.setColor(it.color);
				switch(it.kind)
				{
				case RECT:
					g.fillRect(it.x, it.y, it.w, it.h);
					break;
				case TEXT:
					g.setFont(font);
					g.drawString(it.text, it.x, it.y, Graphics.TOP | Graphics.LEFT);
					break;
				default:
					Image img = image(it);
					if(img != null)
						g.drawImage(img, it.x, it.y, Graphics.TOP | Graphics.LEFT);
					break;
				}
			}
		}
	}
	
	protected void keyPressed(int keyCode)
	{
		sceneMan.keyPressed(keyCode);
	}
	
	protected void keyReleased(int keyCode)
	{
		sceneMan.keyReleased(keyCode);
	}
	
	public void setFrameDelay(int ms)
	{
		frameDelay = ms;
	}
	
	public PrjStart getMidlet()
	{
		return midlet;
	}
	
	public long getTime()
	{
		return System.currentTimeMillis();
	}
	
	//a random int whose magnitude is below n
	public int random(int n)
	{
		return rand.nextInt() % n;
	}
	
	//stops the loop and ends the application
	public void quit()
	{
		running = false;
		midlet.notifyDestroyed();
	}
	
	// --- display list ---
	
	private int add(Item it)
	{
		synchronized(items)
		{
			items.addElement(it);
			return items.size() - 1;
		}
	}
	
	//the item of a handle, or null once it has been freed
	private Item item(int id)
	{
		synchronized(items)
		{
			if(id < 0 || id >= items.size())
				return null;
			return (Item) items.elementAt(id);
		}
	}
	
	private Image[] frames(Item it)
	{
		return (Image[]) frameSets.elementAt(it.frames);
	}
	
	//the picture an image or sprite shows now
	private Image image(Item it)
	{
		if(it.kind == SPRITE)
			return frames(it)[it.frame];
		return it.image;
	}
	
	private Image load(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public int addRect(int x, int y, int w, int h, int r, int g, int b)
	{
		Item it = new Item();
		it.kind = RECT;
		it.w = w;
		it.h = h;
		it.x = x;
		it.y = y;
		it.color = (r << 16) | (g << 8) | b;
		return add(it);
	}
	
	public void setBounds(int id, int x, int y, int w, int h)
	{
		Item it = item(id);
		if(it == null)
			return;
		it.x = x;
		it.y = y;
		it.w = w;
		it.h = h;
	}
	
	public int addText(int x, int y, String s)
	{
		Item it = new Item();
		it.kind = TEXT;
		it.x = x;
		it.y = y;
		it.text = s;
		return add(it);
	}
	
	public void setText(int id, String s)
	{
		Item it = item(id);
		if(it != null)
			it.text = s;
	}
	
	public void setColor(int id, int r, int g, int b)
	{
		Item it = item(id);
		if(it != null)
			it.color = (r << 16) | (g << 8) | b;
	}
	
	public int addImage(int x, int y, String path)
	{
		Item it = new Item();
		it.kind = IMAGE;
		it.x = x;
		it.y = y;
		it.image = load(path);
		return add(it);
	}
	
	public void setImage(int id, String path)
	{
		Item it = item(id);
		if(it != null)
			it.image = load(path);
	}
	
	//loads a set of images and returns its id
	public int loadFrames(String[] paths)
	{
		Image[] set = new Image[paths.length];
		for(int i=0; i < paths.length; i++)
			set[i] = load(paths[i]);
		
		synchronized(items)
		{
			frameSets.addElement(set);
			return frameSets.size() - 1;
		}
	}
	
	public int addSprite(int x, int y, int frames, int delay)
	{
		Item it = new Item();
		it.kind = SPRITE;
		it.x = x;
		it.y = y;
		it.frames = frames;
		it.delay = delay;
		it.lastStep = getTime();
		return add(it);
	}
	
	public void setSpriteFrames(int id, int frames)
	{
		Item it = item(id);
		if(it != null)
		{
			it.frames = frames;
			it.frame = 0;
		}
	}
	
	public void setSpriteFrame(int id, int n)
	{
		Item it = item(id);
		if(it != null)
		{
			it.frame = n;
			it.lastStep = getTime();
		}
	}
	
	public int getSpriteFrame(int id)
	{
		Item it = item(id);
		return it == null ? 0 : it.frame;
	}
	
	public void setSpriteDelay(int id, int ms)
	{
		Item it = item(id);
		if(it != null)
		{
			it.delay = ms;
			it.lastStep = getTime();
		}
	}
	
	// --- visibility ---
	
	public void setVisible(int id, boolean stat)
	{
		Item it = item(id);
		if(it != null)
			it.visible = stat;
	}
	
	public boolean isImageVisible(int id)
	{
		Item it = item(id);
		return it != null && it.visible;
	}
	
	public void setShown(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setLayerVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setImageVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setRectVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setTextVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setFrameVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	public void setSpriteVisible(int id, boolean stat)
	{
		setVisible(id, stat);
	}
	
	// --- position ---
	
	public void setPosition(int id, int x, int y)
	{
		Item it = item(id);
		if(it == null)
			return;
		it.x = x;
		it.y = y;
	}
	
	public void moveText(int id, int x, int y)
	{
		setPosition(id, x, y);
	}
	
	public void setTextPosition(int id, int x, int y)
	{
		setPosition(id, x, y);
	}
	
	public void moveImage(int id, int x, int y)
	{
		setPosition(id, x, y);
	}
	
	public void setImagePosition(int id, int x, int y)
	{
		setPosition(id, x, y);
	}
	
	public void setSpritePosition(int id, int x, int y)
	{
		setPosition(id, x, y);
	}
	
	// --- size ---
	
	//an item's width or height: its picture's, its text's in the font or a rectangle's
	private int size(int id, boolean wide)
	{
		Item it = item(id);
		if(it == null)
			return 0;
		switch(it.kind)
		{
		case RECT:
			return wide ? it.w : it.h;
		case TEXT:
			return wide ? font.stringWidth(it.text) : font.getHeight();
		default:
			Image img = image(it);
			if(img == null)
				return 0;
			return wide ? img.getWidth() : img.getHeight();
		}
	}
	
	public int getImageWidth(int id)
	{
		return size(id, true);
	}
	
	public int getImageHeight(int id)
	{
		return size(id, false);
	}
	
	public int getSpriteWidth(int id)
	{
		return getImageWidth(id);
	}
	
	public int getSpriteHeight(int id)
	{
		return getImageHeight(id);
	}
	
	// --- marks ---
	
	//marks the list's length; giving the mark back frees what was added since the mark before it
	public int markResources()
	{
		synchronized(items)
		{
			marks.addElement(new int[] {items.size(), frameSets.size()});
			return items.size();
		}
	}
	
	public void releaseResources(int mark)
	{
		synchronized(items)
		{
			for(int i = marks.size() - 1; i > -1; i--)
			{
				if(((int[]) marks.elementAt(i))[0] != mark)
					continue;
				
				int[] before = (i > 0) ? (int[]) marks.elementAt(i - 1) : new int[2];
				items.setSize(before[0]);
				frameSets.setSize(before[1]);
				marks.setSize(i);
				return;
			}
		}
	}
	
	// --- records ---
	
	//the string held in the store, or "" when there is none
	public String loadStore(String name)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, false);
			try
			{
				if(rs.getNumRecords() > 0)
					return new String(rs.getRecord(1));
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
		return "";
	}
	
	public void writeStore(String name, String s)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			byte[] data = s.getBytes();
			if(rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
