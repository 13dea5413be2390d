/*
 * Shows an area map of rectangles taken from nodes, at 13 px per unit, over the current scene,
 * with a pulsing cursor at the player's position and an optional message panel. init must run
 * before update or render: it places the cursor, shifts the view so the cursor stays on screen and
 * loads the smap animation. In normal mode, held arrow keys scroll the view. In teleport mode,
 * arrows step through flagged warp nodes and centre the view on the choice. In debug mode, arrows
 * step through every node and repeat when held. Confirming another node queues or performs a
 * transfer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import util.Animation;
import util.GameUtil;
import util.Screen;

public final class WorldMap {
	/**
	 * 每项: 0行 1列 2宽 3高(单位为13像素) 4标志(大于0时填充显示)
	 * */
	public static byte[][] nodes={
	{3,0,2,1,0},     {3,2,3,13,0},    {15,5,2,1,0},    {14,7,2,2,0},    {14,9,2,1,0},    {14,11,1,3,0},   {16,12,2,2,0},   {17,11,1,1,0},   {17,14,2,1,0},
	{17,16,1,1,0},   {17,17,1,1,0},   {17,18,1,1,0},   {17,19,2,1,0},   {17,21,2,1,0},   {16,23,3,2,0},   {14,25,1,2,0},   {14,26,1,1,0},   {14,27,1,1,0},
	{14,28,2,2,0},   {15,30,1,1,0},   {15,31,1,1,0},   {3,32,3,13,0},   {3,35,2,1,0},    {15,17,3,2,0},   {12,18,1,3,0},   {12,19,2,2,0},   {11,20,1,1,0},
	{11,21,3,2,0},   {10,23,1,1,0},   {10,24,2,1,0},   {10,26,1,1,0},   {10,27,2,1,0},   {4,18,1,5,0},    {9,17,3,2,0},    {11,16,4,1,0},   {12,16,2,2,0},
	{11,13,3,2,0},   {10,13,1,1,0},   {10,9,4,1,0},    {10,29,1,1,0},   {11,28,2,3,0},   {11,27,1,1,0},   {9,30,1,3,0},    {8,28,2,2,0},    {8,27,1,1,0},
	{7,30,1,2,0},    {5,28,2,3,0},    {4,30,1,3,0},    {4,29,1,1,0},    {4,28,1,1,0},    {4,25,3,1,0},    {4,23,2,1,0},    {4,19,4,1,0},    {10,8,1,3,0},
	{11,9,1,1,0},    {13,7,2,1,0},    {10,7,1,3,0},    {11,6,1,1,0},    {9,6,1,2,0},     {8,7,2,2,0},     {5,6,1,4,0},     {5,7,2,3,0},     {4,6,2,1,0},
	{4,8,1,1,0},     {4,9,2,1,0},     {3,11,1,2,0},    {3,9,2,1,0},     {3,5,4,1,0},     {2,12,3,2,0},    {4,12,3,1,0},    {4,15,2,1,0},    {2,17,1,3,0},
	{1,15,2,3,0},    {0,17,2,2,0},    {0,19,1,1,0},    {1,19,3,2,0},    {2,18,1,2,0},    {3,19,4,1,0},    {2,22,3,1,0},    {3,23,5,1,0},    {3,28,1,1,0},
	{3,29,1,1,0},    {3,30,2,1,0}
	};
	/**
	 * 黄色探索点
	 * */
	private static byte[] highlightIds={9,17,30,48,54,63,74,80};
	/**
	 * 红色传送点
	 * */
	private static byte[] warpIds={7,16,20,26,41,49,57,81};
	/**
	 * Screen offset added to every node and cursor position; scrolling and centring change it.
	 */
	private int offsetX=4, offsetY=4;//地图偏移
	private int lastKey=-1;//哪个键按下
	/**
	 * Press time in milliseconds for debug auto-repeat, or -1 when no key is held.
	 */
	private long keyHeldSince=-1;//长按状态
	//----------------------------------显示
	private int cursorX,cursorY;//光标位置
	private int selected;//所选择
	/**
	 * Half-size of the cursor square; it shrinks by 1 each render and wraps from below 0 back to
	 * 10, giving an 11-frame pulse.
	 */
	private int pulse=10;
	/**
	 * Toggled every render to alternate the selection border colour.
	 */
	private int blink=0;
	public static Animation anim;
	public GameCanvas game;
	public WorldMap(GameCanvas game){
		this.game=game;
	}
	//--------------------------------------
	public void init(){
		selected=MapScene.mapId;
		byte[] node=nodes[MapScene.mapId];
		//-------------------------------------
		int w=node[2]*13,h=node[3]*13;
		int wx=MapScene.player.anim.posX, wy=MapScene.player.anim.posY;
		int mapW=MapScene.tileMap.pixelWidth, mapH=MapScene.tileMap.pixelHeight;
		// Scales the player's pixel position in the current map onto that node's rectangle. For a
		// node 3 units wide (39 px) at column 2, a player at x 400 of an 800 px map gets 19 + 26 =
		// 45.
		cursorX=wx*w/mapW; cursorY=wy*h/mapH;
		cursorX+=node[1]*13; cursorY+=node[0]*13;
		// If the cursor falls outside the screen, the view shifts so the cursor lands 20 px inside
		// that edge.
		if(cursorX+offsetX>game.getWidth()) offsetX=game.getWidth()-cursorX-20;
		else if(cursorX+offsetX<0)offsetX=-cursorX+20;
		if(cursorY+offsetY>game.getHeight()) offsetY=game.getHeight()-cursorY-20;
		else if(cursorY+offsetY<0)offsetY=-cursorY+20;
		//-------------------------------------
		for(int i=0;i<warpIds.length;i++){
			// Teleport stepping starts from the current map's slot in warpIds; if the map is not a
			// warp node, the previous warpIndex is kept.
			if(warpIds[i]==selected){
				warpIndex=i;
				break;
			}
		}
		anim=Animation.load("smap.anim");
		anim.posX=game.getWidth()/2;
		anim.posY=game.getHeight()-120;
		// Teleport mode opens with a wrapped instruction message that the next key press
		// dismisses.
		if(teleportMode) messages=new Vector();
		if(teleportMode) GameUtil.wrapText(messages,"请将光标移动到红色传送点进行传送",GameCanvas.font,Screen.screenWidth-50);
	}
	//------交互
	public boolean teleportMode=false, debugMode=false;
	private int warpIndex;//传送时使用 当前光标指向哪里
	private Vector messages;
	public void update(){
		if(debugMode){
			//持续按住切换所选点
			if(keyHeldSince>0) if(System.currentTimeMillis()-keyHeldSince>500){
				if(lastKey==Canvas.UP){
					if(--selected<0) selected=nodes.length-1;
				}else if(lastKey==Canvas.DOWN){
					if(++selected>=nodes.length) selected=0;
				}else if(lastKey==Canvas.LEFT){
					if(--selected<0) selected=nodes.length-1;
				}else if(lastKey==Canvas.RIGHT){
					if(++selected>=nodes.length) selected=0;
				}
				//修正offset
				if(nodes[selected][1]*13+offsetX<10)offsetX=10-nodes[selected][1]*13;
				if(nodes[selected][1]*13+13+offsetX>game.getWidth()-10) offsetX=game.getWidth()-10-nodes[selected][1]*13-13;
				if(nodes[selected][0]*13+offsetY<10)offsetY=10-nodes[selected][0]*13;
				if(nodes[selected][0]*13+13+offsetY>game.getHeight()-10) offsetY=game.getHeight()-10-nodes[selected][0]*13-13;
				return;
			}
		}else if(teleportMode){
		}else{
			//滚动地图 持续按住滚动
			if(lastKey==Canvas.UP){
				// Each held frame scrolls 8 px, and a step that would pass the limit is undone, so
				// offsetY stays within -30..30 and offsetX within -280..30.
				offsetY+=8;
				if(offsetY>30){offsetY-=8;return;}
			}else if(lastKey==Canvas.DOWN){
				offsetY-=8;
				if(offsetY<-30){offsetY+=8;return;}
			}
			else if(lastKey==Canvas.LEFT){offsetX+=8;if(offsetX>30){offsetX-=8;return;}}
			else if(lastKey==Canvas.RIGHT){offsetX-=8;if(offsetX<-280){offsetX+=8;return;}}
		}
	}
	public void render(Graphics g){
		//先画上一个画面
		game.scene.render(g);
		if(anim!=null) anim.draw(g,0,0);
		//限制地图绘制区域
		g.setClip(0,0, game.getWidth(), game.getHeight()-80);
		//画地图//绘制offset偏移
		for(int i=0;i<nodes.length;i++){
			int y=nodes[i][0]*13+offsetY;
			int x=nodes[i][1]*13+offsetX;
			int w=nodes[i][2]*13;
			int h=nodes[i][3]*13;
			// Flagged nodes are filled red if they are warp points, yellow if listed in
			// highlightIds and blue otherwise; unflagged nodes get a dark fill. Every node gets a
			// white outline.
			if(nodes[i][4]>0){
				g.setColor(0x501aff);
				if(!isWarp(i)){
					boolean highlighted=false;
					for(int k=0;k<highlightIds.length;k++){if(highlightIds[k]==i){highlighted=true;break;}}
					if(highlighted){
						g.setColor(229,203,0);
					}
				}else{g.setColor(0xff0000);}
				g.fillRect(x, y, w, h);
			}else{
				g.setColor(55,30,63);
				g.fillRect(x, y, w, h);
			}
			g.setColor(0xffffff);
			g.drawRect(x, y, w, h);
			
			if(debugMode){g.drawString(i+"",x+2,y+2,0);}
		}
		if(teleportMode||debugMode)
		{
			int y=nodes[selected][0]*13+offsetY;
			int x=nodes[selected][1]*13+offsetX;
			int w=nodes[selected][2]*13;
			int h=nodes[selected][3]*13;
			// The double border around the selection swaps between orange and cyan on each render.
			if(blink==0){blink=1;g.setColor(255,128,0);}else{blink=0;g.setColor(0,255,255);}
			g.drawRect(x-2, y-2, w+4, h+4);
			g.drawRect(x-3, y-3, w+6, h+6);
		}
		//画光标
		g.setColor(0x00ff00);
		g.fillRect(cursorX+offsetX-1, cursorY+offsetY-1, 3, 3);
		g.drawRect(cursorX+offsetX-pulse, cursorY+offsetY-pulse, pulse*2, pulse*2);
		pulse--;
		if(pulse<0) pulse=10;
		
		//Show message
		if(messages!=null){
			MapScene.dialogAnim.drawAt(g, 0,0,game.getWidth()/2,game.getHeight());
			g.setColor(0xffffff);
			// The clip is reopened to full height because the text lines start 65 px above the
			// bottom, inside the 80 px that the map clip leaves out.
			g.setClip(0,0,Screen.screenWidth,game.getHeight());
			int y=game.getHeight()-65;
			for(int i=0;i<messages.size();i++){
				g.drawString((String)messages.elementAt(i), 20, y, 0);
				y+=GameCanvas.font.getHeight()+2;
			}
		}
	}
	
	public void keyReleased(int key){lastKey=-1; keyHeldSince=-1;
	}
	public void keyPressed(int key){
		int softKey=game.translateKey(key);
		// While a message shows, a key press only dismisses it.
		if(messages!=null){
			messages=null;
			return;
		}
		// Soft key 1 confirms. Outside teleport mode, or when the current map is selected, it only
		// closes the map by setting the game state to 0.
		if(softKey==1){
			if(teleportMode){
				if(selected==MapScene.mapId) game.state=0;
				else{
					game.state=0;
					// For another node in teleport mode, the map still closes, and send2Anim
					// starts at the player's position with the target node id as its name and is
					// added to the scene sprites.
					MapScene.send2Anim.posX = MapScene.player.anim.posX;
					MapScene.send2Anim.posY = MapScene.player.anim.posY;
					MapScene.send2Anim.playByName("1", 1);
					MapScene.send2Anim.name = String.valueOf(selected);
					MapScene.sprites.addElement(MapScene.send2Anim);
				}
			}else{
				game.state=0;
			}
		}else if(softKey==2){
			game.state=0;
		}else if (key == Canvas.KEY_POUND) {
			//--------------------------------------------
			game.state=0;
			//--------------------------------------------
		}else{
			// Other keys go through the game action mapping and are kept in lastKey for held-key
			// scrolling and repeat.
			lastKey=game.getGameAction(key);
			if(debugMode){
				keyHeldSince=System.currentTimeMillis();
				if(lastKey==Canvas.UP){
					if(--selected<0) selected=nodes.length-1;
				}else if(lastKey==Canvas.DOWN){
					if(++selected>=nodes.length) selected=0;
				}else if(lastKey==Canvas.LEFT){
					if(--selected<0) selected=nodes.length-1;
				}else if(lastKey==Canvas.RIGHT){
					if(++selected>=nodes.length) selected=0;
				}
				//修正offset
				if(nodes[selected][1]*13+offsetX<10)offsetX=10-nodes[selected][1]*13;
				if(nodes[selected][1]*13+13+offsetX>game.getWidth()-10) offsetX=game.getWidth()-10-nodes[selected][1]*13-13;
				if(nodes[selected][0]*13+offsetY<10)offsetY=10-nodes[selected][0]*13;
				if(nodes[selected][0]*13+13+offsetY>game.getHeight()-10) offsetY=game.getHeight()-10-nodes[selected][0]*13-13;
				if(lastKey==Canvas.FIRE){
					if(selected==MapScene.mapId) game.state=0;
					else{
						// Debug confirm enters the chosen map at once and leaves debug mode.
						MapScene.sendTriggered = true;
						game.scene.enterMap(selected);
					}
					debugMode=false;
					return;
				}
			}
			else if(teleportMode){
				if(lastKey==Canvas.UP){
					if(--warpIndex<0) warpIndex=warpIds.length-1;
					selected=warpIds[warpIndex];
					// Skips warp nodes whose flag is 0, wrapping around warpIds.
					while(nodes[selected][4]==0){
						if(--warpIndex<0) warpIndex=warpIds.length-1;
						selected=warpIds[warpIndex];
					}
				}else if(lastKey==Canvas.DOWN){
					if(++warpIndex>=warpIds.length) warpIndex=0;
					selected=warpIds[warpIndex];
					while(nodes[selected][4]==0){
						if(++warpIndex>=warpIds.length) warpIndex=0;
						selected=warpIds[warpIndex];
					}
				}
				else if(lastKey==Canvas.LEFT){
					if(--warpIndex<0) warpIndex=warpIds.length-1;
					selected=warpIds[warpIndex];
					while(nodes[selected][4]==0){
						if(--warpIndex<0) warpIndex=warpIds.length-1;
						selected=warpIds[warpIndex];
					}
				}else if(lastKey==Canvas.RIGHT){
					if(++warpIndex>=warpIds.length) warpIndex=0;
					selected=warpIds[warpIndex];
					while(nodes[selected][4]==0){
						if(++warpIndex>=warpIds.length) warpIndex=0;
						selected=warpIds[warpIndex];
					}
				}
				if(lastKey==Canvas.FIRE){
					if(selected==MapScene.mapId) game.state=0;
					else{
						game.state=0;
						MapScene.send2Anim.posX = MapScene.player.anim.posX;
						MapScene.send2Anim.posY = MapScene.player.anim.posY;
						MapScene.send2Anim.playByName("1", 1);
						MapScene.send2Anim.name = String.valueOf(selected);
						MapScene.sprites.addElement(MapScene.send2Anim);
					}
				}
				//视图居中到所选点
				offsetX=game.getWidth()/2-nodes[selected][1]*13;
				offsetY=(game.getHeight()-80)/2-nodes[selected][0]*13;
			}
		}
	}
	public boolean isWarp(int id){for(int i=0;i<warpIds.length;i++) if(warpIds[i]==id) return true;return false;}
}
