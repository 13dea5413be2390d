/*
 * Runs a boss fight as a per-frame state machine: update waits, then plays attacks taken in order
 * from a fixed cyclic list, checks body contact and the player's attack hitboxes, and on the
 * killing frame plays death animations and rewards the player. Spawned minions go into the shared
 * MapScene lists. render reads the beam endpoints and the one-frame hit flag that update sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import util.Animation;
import util.GameUtil;
import util.Screen;

public final class Boss {
	public int maxHealth=1600; public int health = maxHealth; private int frameCount=0;public Animation anim;
	private int attackState=0;//攻击状态 0准备 1阵法 2光线 3横向冲撞
	public boolean active=false;
	private int[] beam; private boolean facingLeft;//left false=right
	
	public Boss(){
		anim=Animation.load("boss2.anim");
		anim.posX=410;
		anim.posY=208;
		anim.playByName("left", 0);
		this.facingLeft=true;
		hitImage=Animation.loadImage("boss2_2.png");
		normalImage=anim.images[0];
	}
	public void update(Player2 p){
		anim.advance();
		if(!active||health<=0) return;
		// Waiting counts only while the player's verticalSpeed is not negative. After 17 counted
		// frames the next attack entry is taken, and because the branches below are separate
		// checks, that attack starts in this same frame.
		if(attackState==0&&p.verticalSpeed>=0){
			if(facingLeft) anim.playByName("left", 0); else anim.playByName("right", 0);//准备状态
			frameCount++;
			if(frameCount>16){
				//按顺序取下一种攻击
				attackState=attack[aIndex];
				aIndex++;
				if(aIndex>=attack.length) aIndex=0;
				frameCount=0;
			}
		}
		if(attackState==1){//阵法
			if(facingLeft) anim.playByName("atcLeft", 1); else anim.playByName("atcRight", 1);
			frameCount++;
			// One minion spawns on frame 5. Its state slots 0 and 1 hold its start point, and
			// slots 2 and 3 hold a random target at least 100 px ahead on the side the boss faces.
			if(frameCount==5){
				Enemy e=new Enemy(5); e.minX=0;e.maxX=MapScene.tileMap.pixelWidth; e.anim.name="";
				e.anim.tag=8;e.update(p);
				if(facingLeft){e.anim.playByName("left", 0); e.anim.posX=anim.posX-30; e.anim.posY=anim.posY-16; e.state[0]=e.anim.posX; e.state[1]=e.anim.posY; e.state[2]=GameUtil.randomRange(0, e.anim.posX-100); e.state[3]=GameUtil.randomRange(20, MapScene.tileMap.pixelHeight-20);}
				else{e.anim.playByName("right", 0);e.anim.posX=anim.posX+30; e.anim.posY=anim.posY-16;e.state[0]=e.anim.posX; e.state[1]=e.anim.posY; e.state[2]=GameUtil.randomRange(e.anim.posX+100, MapScene.tileMap.pixelWidth); e.state[3]=GameUtil.randomRange(20, MapScene.tileMap.pixelHeight-20);}
				MapScene.sprites.addElement(e.anim); MapScene.enemies.addElement(e);
			}else if(frameCount>12){frameCount=0;attackState=0;}
		} else if(attackState==2){
			//beam为光线两端点 x1,y1,x2,y2
			if(beam==null){
				// The first beam frame only builds the line, from the top map corner on the facing
				// side to a point 48 px above the boss. The corner end then drops 3 px per frame
				// until it passes the map height.
				if(facingLeft) beam=new int[]{0,0,anim.posX-18,anim.posY-48};
				else beam=new int[]{anim.posX+18,anim.posY-48,MapScene.tileMap.pixelWidth,0};
			}else{
				if(facingLeft){anim.playByName("atcLeft2", 0); beam[1]+=3; if(beam[1]>MapScene.tileMap.pixelHeight){attackState=0; beam=null;}}
				else{anim.playByName("atcRight2", 0); beam[3]+=3; if(beam[3]>MapScene.tileMap.pixelHeight) {attackState=0; beam=null;}}
				if(beam!=null){
					short[] clipxy;
					if((clipxy=p.anim.getClip())!=null)if(GameUtil.lineHitsRect(beam[0], beam[1],beam[2], beam[3], clipxy[0]+p.anim.posX, clipxy[1]+p.anim.posY, clipxy[2],clipxy[3]))
					p.hurt(45,anim.posX);
					
					// Enemies hit by the beam only start their death animation here.
					for(int i=0;i<MapScene.enemies.size();i++){
						Enemy e=(Enemy)MapScene.enemies.elementAt(i);
						if((clipxy=e.anim.getClip())!=null)if(GameUtil.lineHitsRect(beam[0], beam[1],beam[2], beam[3], clipxy[0]+e.anim.posX, clipxy[1]+e.anim.posY, clipxy[2],clipxy[3])){if(e.facingLeft)e.anim.playByName("deathLeft",1);else e.anim.playByName("deathRight",1);}
					}
				}
			}
		} else if(attackState==3){
			if(facingLeft){
				anim.playByName("atcLeft", 1); frameCount++;
				// After a 10-frame windup the boss moves 20 px per frame until it is clamped 80 px
				// from the map edge, then turns around and goes back to waiting.
				if(frameCount>10){anim.posX-=20;if(anim.posX<80){anim.posX=80;facingLeft=false;attackState=0;frameCount=0;}}
			}else {
				anim.playByName("atcRight", 1); frameCount++;
				if(frameCount>10){anim.posX+=20;if(anim.posX>MapScene.tileMap.pixelWidth-80){anim.posX=MapScene.tileMap.pixelWidth-80;facingLeft=true;attackState=0;frameCount=0;}}
			}
		}
		
		//---------------碰撞
		short[] bossBox=anim.getBox(); short[] bossClip=anim.getClip(); short[] playPos=p.anim.getClip();
		if(bossBox!=null&&playPos!=null) if(GameUtil.rectsOverlap(bossBox[0]+anim.posX, bossBox[1]+anim.posY, bossBox[2], bossBox[3], playPos[0]+p.anim.posX, playPos[1]+p.anim.posY, playPos[2], playPos[3])) p.hurt(30,anim.posX);
		//----------被攻击
		if(p.attackAnims!=null) for(int i=0;i<p.attackAnims.length;i++){if(p.attackAnims[i]==null) continue; short[] atkPos=p.attackAnims[i].getClip(); if(atkPos!=null){if(bossClip!=null) if(GameUtil.rectsOverlap(atkPos[0]+p.attackAnims[i].posX, atkPos[1]+p.attackAnims[i].posY, atkPos[2], atkPos[3], bossClip[0]+anim.posX, bossClip[1]+anim.posY, bossClip[2], bossClip[3])){
			// Integer math runs left to right: attackPower 10 and weapon power 30 give
			// 16800/100=168, then 168/42=4. The bonus multiplier applies only on the active map,
			// and each hit deals at least 1.
			int hurt=p.attackPower*p.weapon.getPower()*56/100/42;  
			if(GameCanvas.activeMapId==MapScene.mapId) hurt*=GameCanvas.bonusMultiplier;
			if(hurt<1) hurt=1; health-=hurt; 
			MapScene.damageNumbers.addElement(new int[]{hurt, 2, anim.posX+5, anim.posY-35, anim.posY-80});
			flashing=true;
			MapScene.spawnDaji(GameUtil.overlapCenter(atkPos[0]+p.attackAnims[i].posX, atkPos[2], anim.posX+bossClip[0], bossClip[2]), GameUtil.overlapMidpoint(atkPos[1]+p.attackAnims[i].posY, atkPos[3], anim.posY+bossClip[1], bossClip[3]));
		}}}
		//---------------------------------------------------
		if(health<=0){
			// Runs only on the frame health first reaches zero, since later updates return at the
			// guard above.
			if(facingLeft) anim.playByName("deathLeft", 1); else anim.playByName("deathRight", 1);
			for(int i=0;i<MapScene.enemies.size();i++){
				Enemy e=(Enemy)MapScene.enemies.elementAt(i);
				if(e.facingLeft)e.anim.playByName("deathLeft",1);else e.anim.playByName("deathRight",1);
			}
			beam=null;
			// Death sets progress flag 1, kills all enemies and gives the player 100 experience.
			Progress.bossDefeated[1]=1;
			p.addExperience(100);
		}
	}
	/**
	 * True once health is gone and a sequence whose name contains death has finished.
	 */
	public boolean isDead(){ if(health<=0)if(anim.getSequenceName().indexOf("death")!=-1) if(anim.isFinished()) {return true;}return false;}
	/**
	 * Cycled by aIndex; each 0 adds a waiting period between attacks.
	 */
	private int[] attack={0,1,0,3,0,1,0,3,0,1,0,3,0,2,0,3,0,2};
	private int aIndex;  
	//--------------------------------------------------------------------------------------------
	private Image hitImage, normalImage; private boolean flashing;
	public void render(Graphics g){
		// The hit image stands in as frame image 0 for one render after a hit.
		if(flashing){anim.images[0]=hitImage; flashing=false;} else anim.images[0]=normalImage;//受击时换图闪烁
		anim.draw(g,MapScene.tileMap.viewX,MapScene.tileMap.viewY);
		if(beam!=null){
			g.setClip(0,0,Screen.screenWidth,Screen.screenHeight);
			int x1=beam[0]-MapScene.tileMap.viewX, y1=beam[1]-MapScene.tileMap.viewY, x2=beam[2]-MapScene.tileMap.viewX, y2=beam[3]-MapScene.tileMap.viewY;
			g.setColor(0, 55, 55); g.drawLine(x1, y1-2, x2, y2-2);
			g.setColor(0, 96, 96); g.drawLine(x1, y1-1, x2, y2-1);
			g.setColor(0, 149, 149); g.drawLine(x1, y1, x2, y2);
			g.setColor(0, 203, 203); g.drawLine(x1, y1+1, x2, y2+1);
			g.setColor(0, 255, 255); g.drawLine(x1, y1+2, x2, y2+2);
		}
	}
	 
	//--------------------------------------------------------------------------------------------
}
