/*
 * Moves a switched-on platform back and forth between two end tiles and carries the player
 * standing on it. Running shifts the player along the platform until they step off an edge.
 */
import util.Animation;

public final class Platform{
	public Animation anim;
	public int[] path; public int offsetX;//与player偏差-用于player站在移动平台时
	/**
	 * Clears the rider on every platform in MapScene.traps first, so the player rides only one of
	 * them.
	 */
	public void setRider(Player2 r){
		for(int i=0;i<MapScene.traps.size();i++){
			Platform p=(Platform)MapScene.traps.elementAt(i);
			p.rider=null;
		}
		this.rider=r;
	}
	private Player2 rider;
	public void update(){
		
		if("oning".equals(anim.getSequenceName())){
			if(anim.isFinished()) anim.playByName("on", 1);
		}else{
			if("offing".equals(anim.getSequenceName())){
				if(anim.isFinished()) anim.playByName("off", 1);
			}
		}
		if(path!=null)if("on".equals(anim.getSequenceName())){
			short[] clip=anim.getClip();
			// path holds row, column, row, column of the two end tiles, the direction in slot 4
			// and the speed in slot 5. At each bound the step is undone and the direction flips;
			// for example, with 16 px tiles and end column 8 the right edge turns at 144.
			if(path[0]==path[2]){//H移动
				if(path[4]==0){
					anim.posX-=path[5];
					if(anim.posX+clip[0]<=path[1]*MapScene.tileMap.tileWidth){path[4]=1; anim.posX+=path[5];}//回反
				}else{
					anim.posX+=path[5];
					if(anim.posX+clip[0]+clip[2]>=path[3]*MapScene.tileMap.tileWidth+MapScene.tileMap.tileWidth){ path[4]=0;anim.posX-=path[5];}
				}
			}else if(path[1]==path[3]){//V移动
				if(path[4]==0){
					anim.posY-=path[5];
					if(anim.posY+clip[1]<=path[0]*MapScene.tileMap.tileHeight){ path[4]=1;anim.posY+=path[5];}//回反
				}else{
					anim.posY+=path[5];
					if(anim.posY+clip[1]+clip[3]>=path[2]*MapScene.tileMap.tileHeight+MapScene.tileMap.tileHeight){ path[4]=0;anim.posY-=path[5];}
				}
			}
		}
		if(rider!=null){//平台带动站在上面的player
			short[] clip=anim.getClip();
			rider.anim.posX=anim.posX+offsetX;
			rider.anim.posY=anim.posY+clip[1]+clip[3]/2;
			if("runLeft".equals(rider.anim.getSequenceName())){
				offsetX-=6;
				// Running past half the clip width drops the rider and releases its ridingObject.
				if(offsetX<-clip[2]/2){rider.ridingObject=null;rider=null;return;}
			}else if("runRight".equals(rider.anim.getSequenceName())){
				offsetX+=6;
				if(offsetX>clip[2]/2){rider.ridingObject=null;rider=null;}
			}
		}
	}
}
