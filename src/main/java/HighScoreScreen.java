import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/*
	High Score class.
*/
class HighScoreScreen
{
	private int cursorIndex; //current selection
	private int phase; //display phase 0-enter 1-table
	private boolean active;
	private long enterStartTime; //time when you first enter stage
	private long currentTime; //current time for score
	private boolean previousLetterHeld;
	private boolean nextLetterHeld;
	
	//sprites
	private int backgroundSprite; //backgound object sprite
	private int titleSprite; //Enter Name text window
	private int[] letterSprites = new int[3]; //sprites to hold the alphabet
	private int backSprite; //Back text window
	
	//table
	private String tableTitle = "TOP 5"; //Table Title
	private String tableText = ""; //column text
	private int headerSprite; //table title sprite
	private int rowSprites[] = new int[10]; //row texts for output
	
	//scores
	private int[] scores = new int[5]; //top 5 score values
	private String[] names = new String[5]; //top 5 names
	private int[] letters = new int[3]; //current three letters
	private int newScore;
	private int newRank;
	
	//canvas reference
	protected Renderer canvas; //pointer
	//manager reference
	protected SceneManager sceneManager;
	//state return point
	protected int resourceMark;
	
	private void saveRecords(String recordString) //save records to store
	{
		canvas.writeStore("SB_RS", recordString); //saves the records as a string
	}
	
	private void loadRecords() //load records from store
	{
		String tempString = canvas.loadStore("SB_RS"); //receives the saved string if it exists
		if(tempString == "") //if it isn't
		{
			for(int i=0; i<5; i++) //make a header of null items
			{
				names[i] = "AAA";
				scores[i] =  0;
			}
		}
		else //properly load in the data
		{
			// The stored string holds five 12-character records: an 8-column right-aligned score,
			// a newline, then a 3-letter name, such as "    1500\nABC".
			for(int i = 0; i < 5; i++) //cycle each thru the array
			{
				scores[i] = Integer.parseInt(tempString.substring((i*12),(i*12)+8).trim(), 10); //process the score substring
				names[i] = tempString.substring((i*12)+9,(i*12)+12); //process the name substring
			}
		}
	}
	
	/**
	 * Walks up from rank 4 while newScore beats scores[r], shifting each beaten entry down a rank
	 * so the old rank 4 drops off. Ties do not displace. Example: 90,70,50,30,10 with 60 gives
	 * 90,70,60,50,30 and newRank 2. Returns false if rank 4 is not beaten.
	 */
	private boolean insertNewScore()
	{
		int r = 4; //what rank are we?
		boolean isHighScore = false; //are we in the score?
		while((r > -1) && (scores[r] < newScore)) //test the rank non iteration
		{
			if(r != 4)
			{
			//move the rest of the ranks down just above the testeed position
			names[r+1] = names[r];
			scores[r+1] = scores[r];
			}
			
			scores[r] = newScore;
			// Emptied so finishEntry can append the entered letters.
			names[r] = "";
			isHighScore = true; //we are higher on the screen
			
			r--;
		}
		
				//lastly change the new score's rank
		newRank = r+1;
		return isHighScore;
	}
	
	private void renderPhase()
	{
		switch(phase)
		{
		case 0: //high score enter ticker menu
			
			drawTable("","",false);
			
			canvas.setVisible(titleSprite, true);
			
			for(int i=0; i<3; i++)
			{
				canvas.setVisible(letterSprites[i], true);
			}
			
			break;
			
		case 1: //high score display mode
			
			canvas.setVisible(titleSprite, false);
			for(int i=0; i<3; i++)
			{
				canvas.setVisible(letterSprites[i], false);
			}
			
			drawTable(tableTitle,tableText,true);
			
			break;
		}
	}
	
	private void finishEntry(boolean withName)
	{
		String temp = "";
		
		if(withName)
		{	
			//concatinate the three positions held		
			for(int i=0; i<3; i++)
			{
				//concatinate the new letters to the name of the proper chracneter
				if(letters[i] == 91)
					names[newRank] += "_";
				else
					names[newRank] += String.valueOf((char)letters[i]);
			}
			// An all-blank entry is saved as AAA. Partial blanks keep "_", so every name stays 3
			// characters as loadRecords needs.
			if((letters[0] == 91) && (letters[1] == 91) && (letters[2] == 91))
				names[newRank] = "AAA"; //pre-set name for 'none'
		}
		for(int i=0; i < 5; i++) //cycle each thru the array
		{
			int tempScore = scores[i]; //process the score substring
			String outstr = ""; //holds the string as we conver each individual number
			// Each score becomes 8 columns, leading zeros as spaces and the last always a digit:
			// 1500 gives "    1500", 0 gives "       0". Scores must stay below 100000000 to keep
			// this width.
			for(int j=0; j<8; j++) //score takes a numerical total of 8 positions
			{
				int t = 1; //set up ints
				for(int k=7; k>j; k--) //reversed for loop to allow for shiftable division
					t *= 10;
				int o = (tempScore / t); //power algorithm
				if(o == 0 && j != 7 && (scores[i] / t == 0)) //if nothing before the end of the string
					outstr += " ";
				else
					outstr += String.valueOf(o);
				tempScore -= (o*t);
			}
			outstr += "\n"; //add the new line operator
			// Score and name go on separate lines, giving 10 lines for the 10 row sprites.
			tableText += (outstr + names[i] + "\n");

			temp += (outstr + names[i]); //concatinate all together
		}
		saveRecords(temp); //call the save method to save the score string
		
		phase = 1; //now we move to the results screen
		renderPhase(); //render the screen phase
	}
	
	private void drawNameLetters()
	{
			for(int i=0; i<3; i++)
			{
				if(letters[i] == 91)
					canvas.setText(letterSprites[i], "_");
				else
					canvas.setText(letterSprites[i], String.valueOf((char)letters[i]));
				canvas.setColor(letterSprites[i], 255, 255, 255);
			}
			canvas.setColor(letterSprites[cursorIndex], 255, 0, 0); //set the active color for the current index
	}
	
	public void drawTable(String title, String text, boolean setVis) //draws the text
	{		
		//collect the whole text
		String[] list = new String[10]; //holds the lines
		
		for(int i=0; i < 10; i++)
			list[i] = "";
		
		int index = 0;
		
		//FOR EACH line
		for(int i=0; i < text.length(); i++)
		{
			if(text.charAt(i) == '\n')
			{
				index++;
			}
			else
			{
				list[index] += text.substring(i,i+1);
			}
		}
		
		int width = Font.getDefaultFont().stringWidth(title);
		
		canvas.setText(headerSprite, title); //add the text to the header
		canvas.setTextPosition(headerSprite, (canvas.getWidth() - width)/2, 2 );
		canvas.setVisible(headerSprite, setVis); //header line is visible
		
		//END FOR EACH
		
		//FOR EACH row
		for(int i=0; i < 10; i++) //add each node of the table
		{
			canvas.setText(rowSprites[i], list[i]); //add the text to the row
			canvas.setVisible(rowSprites[i], setVis); //row is visible
		}
		//END FOR EACH
	}

	public HighScoreScreen(Renderer r, SceneManager m) //constructor
	{
		//store references to handlers
		sceneManager = m;
		canvas = r;
		
		canvas.setFrameDelay(100);
		
		//sets up the graphics
		backgroundSprite = canvas.addRect(0,0,canvas.getWidth(),canvas.getHeight(),0,0,0);
		canvas.setLayerVisible(backgroundSprite,false); //start hidden
		
		headerSprite = canvas.addText(50, 2, "");
		canvas.setColor(headerSprite,255,255,255);
		canvas.setVisible(headerSprite,false);
		
		for(int i=0; i < 10; i++)
		{
			// Even rows (scores) sit at x=15 and odd rows (names) at x=95, two per line, 15 pixels
			// apart from y=30.
			rowSprites[i] = canvas.addText(15 + ((i%2)*80), (30 + ((i/2)*15)), "");
			canvas.setColor(rowSprites[i],255,255,255);
			canvas.setVisible(rowSprites[i],false);
		}
		
		titleSprite = canvas.addText(10, (canvas.getHeight()/3), "Enter Your Name:");
		canvas.setColor(titleSprite,255,255,255);
		canvas.setVisible(titleSprite,false);
		
		for(int i=0; i < 3; i++)
		{
			letterSprites[i] = canvas.addText(45 + (i*15), (canvas.getHeight()/2), "_");
			canvas.setColor(letterSprites[i],255,255,255);
			canvas.setVisible(letterSprites[i],false);
		}
		
		backSprite = canvas.addText(canvas.getWidth() - 30, canvas.getHeight() - 15, "Back");
		canvas.setColor(backSprite,255,255,255);
		canvas.setVisible(backSprite,false);
		
		reset(); //reset the state
		
		// Restored by returnToMenu.
		resourceMark = canvas.markResources(); //store the canvas's current state
		
		//state change
		sceneManager.currentState = 2;
		// Done last, with the state set above, once sprites and records are ready. This takes the
		// manager out of the loading state.
		sceneManager.needsRefresh = true;
	}
	
	public void reset()
	{
		cursorIndex = 0;
		newRank = 0;
		
		active = false;
		
		enterStartTime = canvas.getTime(); //get the time
		currentTime = enterStartTime;
				
		newScore = sceneManager.getScore();
		
		loadRecords();
		
		// 65 to 90 are 'A' to 'Z'. 91, one past 'Z', marks a blank shown as "_".
		for(int i=0; i < 3; i++) //clear letters
			letters[i] = 91;
		
		//if our score is greater than another fit it in
		if(insertNewScore())
			phase = 0; //the next step is also performed on enter
		else
		{
			// A score that does not place skips name entry. Records are rewritten unchanged and
			// the table is shown.
			phase = 1; //the next step is also performed on enter
			finishEntry(false); //set the scores without names
		}

	}
	
	public void update()
	{
		currentTime = canvas.getTime();
		
		if(phase == 0)
		{
			// Held keys change the letter once per update. Down keys set nextLetterHeld, which
			// advances through A..Z and blank before wrapping. Up keys set previousLetterHeld, which
			// steps back.
			if(nextLetterHeld) //fakes the key repetition
			{
				if(letters[cursorIndex] < 91) //incriment the letter between the valuesof a and Z
					letters[cursorIndex]++;
				else
					letters[cursorIndex] = 65; //wrap back into A
			}
			
			if(previousLetterHeld) //fakes the key repetition
			{
				if(letters[cursorIndex] > 65) //decriment the letter between the values of a and z
					letters[cursorIndex]--;
				else
					letters[cursorIndex] = 91; //wrap back into Z
			}
			
			drawNameLetters(); //update the vicsual of the letters
		}
	}
	
	public void keyPressed(int k)
	{
		switch(phase) //current display phase
		{
		case 0: //name entry
			switch(k)
			{
			// Back ends entry at once, and unset letters stay blank.
			case -7: //back option
				finishEntry(true);
				break;
				
			case -5: //take the current input and do whatever
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				// Confirming on the third letter saves the name. Otherwise it moves to the next
				// letter.
				if(cursorIndex == 2)
				{
					finishEntry(true);
				}
				else
				{
					cursorIndex++;
				}
				break;
				
			case -4:
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if(cursorIndex == 2)
					cursorIndex = 2; //do nothing
				else
					cursorIndex++;
				break;
			case -3:
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if(cursorIndex == 0)
					cursorIndex = 0; //do nothing
				else
					cursorIndex--;
				break;
			case -2:
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				nextLetterHeld = true;
				break;
			case -1:
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				previousLetterHeld = true;
				break;
			}
			break;
		case 1:
			switch(k)
			{
			case -7: //back
			case -5:
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				setVisible(false);
				returnToMenu();
				break;
			}
			break;
		}
	}
	
	public void keyReleased(int k)
	{
		switch(phase)
		{
		case 0: //name selection phase
			switch(k)
			{
			case -2:
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				nextLetterHeld = false;
				break;
			case -1:
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				previousLetterHeld = false;
				break;
			}
			break;
		}
	}
	
	public void returnToMenu() //return to the menu screen
	{
		sceneManager.currentState = 0;
		sceneManager.needsRefresh = true;
		active = false;
		// Restores the canvas state captured when this screen was built.
		canvas.releaseResources(resourceMark); //return the canvas to it's entry state
		setVisible(false);
	}
	
	public void setVisible(boolean state)
	{
		canvas.setLayerVisible(backgroundSprite,state); //shows or hides the layer
		
		if(state)
			renderPhase();
		else
		{
			drawTable("","",state);
			canvas.setVisible(titleSprite, state);
			for(int i=0; i<3; i++)
			{
				canvas.setVisible(letterSprites[i], state);
			}
		}
		canvas.setVisible(backSprite, state);
	}
}
