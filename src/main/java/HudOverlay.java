/**
 * Builds and updates the heads-up display on the shared Renderer: six score digits, three bomb
 * icons, score and life word images, a life digit and a centered stage-word sprite. The
 * constructor loads two frame lists, one for the digits 0 to 9 and one for six stage words, and
 * adds every element hidden. The setters then change only the frames or visibility of those stored
 * ids. setAllVisible toggles everything except the center label, which is shown or hidden only by
 * showCenterValue.
 */
class HudOverlay //hud layer object
{
	private int centerLabel; //text message sprite center
	private int scoreLabel;
	private int digitSprites[] = new int[6];  //sprite id's
	private int bombIcons[] = new int[3];
	private int lifeLabel;
	private int lifeValue;
	
	private int digitFrames; //script frame list ids
	private int stageWordFrames;
	
	protected Renderer canvas; //canvas renderer
	
	public HudOverlay(Renderer dc) //constructor
	{
		canvas = dc; //pass the canvas object
		
		String[] numImgs = new String[10]; //image paths
		String[] wordImgs = new String[6];
		
		int i; //loop counter
		for(i=0; i < 10; i++)
		{
			numImgs[i] = new StringBuffer().append("/Interface/").append(i).append(".png").toString();
		}
		
		for(i=0; i<6; i++)
		{
			wordImgs[i] = new StringBuffer().append("/Interface/stage0").append(i).append("_word.png").toString();
		}
		
		digitFrames = dc.loadFrames(numImgs);
		stageWordFrames = dc.loadFrames(wordImgs);
		
		for(i=0; i < 6; i++)
		{
			// Digits sit 9 pixels apart (x 40 to 85), with index 0 as the most significant digit.
			digitSprites[i] = dc.addSprite(40 + (i*9),3,digitFrames,0);
			dc.setFrameVisible(digitSprites[i],false);
		}
		
		for(i=0; i < 3; i++)
		{
			bombIcons[i] = dc.addImage(i*13,146,"/Interface/bomb_icon.png");
			dc.setShown(bombIcons[i],false);
		}
		
		scoreLabel = dc.addImage(1,3,"/Interface/score_word.png");
		dc.setShown(scoreLabel,false);
		
		lifeLabel = dc.addImage(96,3,"/Interface/player_life_word.png");
		dc.setShown(lifeLabel,false);
		
		lifeValue = dc.addSprite(119,3,digitFrames,0);
		dc.setFrameVisible(lifeValue,false);
		
		// initialize the text label
		centerLabel = dc.addSprite((canvas.getWidth() - 53)/2, (canvas.getHeight() - 9)/2, stageWordFrames, 0); //x and y position - initialized to center
		dc.setFrameVisible(centerLabel,false);
	}	
	
	public void setLife(int val)
	{
		// Negative lives are clamped to frame 0.
		canvas.setSpriteFrame(lifeValue,(val > -1 ? val : 0));
	}
	
	public void setBombs(int bo)
	{
		int i;
		for(i=0; i<3; i++)
		{
			// Icon i is shown only while i is below bo, so bo=2 shows icons 0 and 1, and bo of 0
			// or less hides all three.
			if(i+1 > bo)
				canvas.setShown(bombIcons[i],false);
			else
				canvas.setShown(bombIcons[i],true);
		}
	}
	
	public void setScore(int sc)
	{
		// Each pass peels off one power of ten. For sc=1234, sprites 0 to 5 get frames
		// 0,0,1,2,3,4.
		int remaining = sc; //part of the score not yet shown
		for(int i=5; i > -1; i--)
		{
			int t = 1;
			int n;
			if(i!=0)
			{
				for(int j=1; j<=i; j++)
					t*=10;
				
				n = remaining / t;
				remaining -= (n*t);
			}
			else
			{
				n = remaining;
			}
			canvas.setSpriteFrame(digitSprites[5-i],n);
			
			// Leading zeros are hidden, so 1234 shows only the last four digits. A score of 0
			// hides every digit, including the last.
			if(sc / t > 0)
				canvas.setFrameVisible(digitSprites[5-i],true);
			else
				canvas.setFrameVisible(digitSprites[5-i],false);
		}
	}
	
	public void showCenterValue(int i, boolean enable) //enables/disables the animation
	{
		canvas.setSpriteFrame(centerLabel,i);
		// The label is re-centered from the current frame's own size, since the constructor placed
		// it using fixed dimensions.
		canvas.setPosition(centerLabel, (canvas.getWidth() - canvas.getSpriteWidth(centerLabel))/2, (canvas.getHeight() - canvas.getSpriteHeight(centerLabel))/2);
		canvas.setFrameVisible(centerLabel,enable);
	}
	
	public void setAllVisible(boolean state)
	{
		for(int i=0; i<6; i++)
			canvas.setFrameVisible(digitSprites[i],state);
		
		for(int i=0; i < 3; i++)
			canvas.setShown(bombIcons[i],state);
		
		canvas.setShown(scoreLabel,state);
		canvas.setShown(lifeLabel,state);
		canvas.setFrameVisible(lifeValue,state);
		
	}
}
