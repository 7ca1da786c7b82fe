/*
 * Builds a menu around a Dungeon and paints its loading screen: the canvas is cleared to black, a
 * yellow outline is drawn centred, then a bar fills column by column, shaded between two RGB
 * colours.
 */
import com.jalderia.bsmenu2midp2.sony.BSMenu;

import javax.microedition.lcdui.Graphics;

public class GoldenWarrior3D extends BSMenu
{
	
	int progressBarHeight;
	int progressBarMaxWidth;
	
	int startR = 255,startG=196,startB=0;
	int endR=0,endG=0,endB=0;
	
	public GoldenWarrior3D()
	{
		super(new Dungeon(),true,true,new int[]{0xFFFFFF,0});
	
		progressBarHeight = canvas.getHeight() / 10;
		progressBarMaxWidth = canvas.getWidth()-5;
			
		bsfClosestFontColor = 0xff0000;
	}
	
				
	
	public void drawLoadingBar(Graphics g,int percent)
	{
		g.setColor(0);
		g.fillRect(0,0,canvas.getWidth(),canvas.getHeight());
	
		// 8-bit fixed point: percent 50 gives (50<<8)/100 = 128, so width is half of
		// progressBarMaxWidth.
		int width = progressBarMaxWidth * (( percent << 8 ) / 100) >> 8;
		int left = (canvas.getWidth() - progressBarMaxWidth) / 2;
		int top = (canvas.getHeight() - progressBarHeight) / 2;
		
		g.setColor(0xffff33);
		g.drawRect(left-1,top-1,progressBarMaxWidth+2,progressBarHeight+2 );
		
		// gradient from start colour to end colour, in 8-bit fixed point
		for(int i=0;i<width;i++ )
		{
			// A full bar's left column gets 256, the end colour, fading toward the start colour at
			// its filled edge.
			int colorPercent = ((width-i) << 8) / progressBarMaxWidth;
			
			g.setColor(startR + ((endR - startR)*colorPercent>>8),
					   startG + ((endG - startG)*colorPercent>>8),
					   startB + ((endB - startB)*colorPercent>>8));
					
			g.drawLine(left+i,top,left+i,top+progressBarHeight);
		}
	}
};
