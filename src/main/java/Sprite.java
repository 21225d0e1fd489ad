/*
 * Draws either a whole PNG image or one grid cell of it, and keeps loaded images in a static cache
 * keyed by name and type. The name constructors load or reuse an image, the cell constructor makes
 * a clipped view into a parent sprite's image, and the mirror constructor copies a sprite's
 * geometry with a mirror mode. Whole-image sprites pass the anchor straight to Graphics.drawImage,
 * while cell sprites apply the anchor themselves and clip to the cell. align moves the draw offset
 * of whole-image sprites inside a box and takes the mirror mode into account.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	/**
	 * Read by align: MIRROR_HORI (1) swaps left and right anchors, MIRROR_VERT (2) swaps top and
	 * bottom anchors.
	 */
	public int mirror;
	private int offsetX;
	private int offsetY;
	/**
	 * Top-left corner of the cell inside image; stays zero for whole-image sprites.
	 */
	private int srcX;
	private int srcY;
	private int width;
	private int height;
	private boolean clipped=false;
	public Image image;
	/**
	 * Shared by every sprite. Keys are the name followed by the type number, so the name-only
	 * constructor (suffix 1) and pngType 1 use the same entries.
	 */
	public static Hashtable imageCache=new Hashtable();
	
	
	public void move(int x, int y){
		offsetX+=x;
		offsetY+=y;
	}
	
	public int getWidth(){
		return width;
	}
	public int getHeight(){
		return height;
	}
	
	public void draw(Graphics g, int x, int y){
		drawAligned(g, x, y, DefaultAnchor);
	}
	/**
	 * Cell sprites handle the anchor themselves because drawImage would align the whole image
	 * rather than the cell.
	 */
	public void drawAligned(Graphics g, int x, int y, int anchor){
		int clipX,clipY;
		if(clipped){
			// align manually
			if((anchor&RIGHT)!=0){
				x-=width;
			}else if((anchor&HCENTER)!=0){
				x-=width>>1;
			}
			if((anchor&BOTTOM)!=0){
				y-=height;
			}else if((anchor&VCENTER)!=0){
				y-=height>>1;
			}
			// save clip
			clipX=g.getClipX();
			clipY=g.getClipY();
			int clipw=g.getClipWidth();
			int cliph=g.getClipHeight();
			// update clip
			x+=offsetX;
			y+=offsetY;
			// clipRect intersects the current clip, so drawing the whole image shifted back by the
			// cell origin shows only the cell at (x, y).
			g.clipRect(x, y, width, height);
			// draw
			g.drawImage(image, x-srcX, y-srcY, 0);
			// restore clip
			g.setClip(clipX, clipY, clipw, cliph);
		}else{
			g.drawImage(image, x+offsetX, y+offsetY, anchor);
		}
	}
	public void align(int anchor, int alignW, int alignH){
		if(clipped) return;
		int hAnchor=anchor&(Graphics.HCENTER|Graphics.LEFT|Graphics.RIGHT);
		int vAnchor=anchor&(Graphics.VCENTER|Graphics.TOP|Graphics.BOTTOM);
		if(mirror==Sprite.MIRROR_HORI){
			if((hAnchor&Graphics.LEFT)!=0) hAnchor=Graphics.RIGHT;
			else if((hAnchor&Graphics.RIGHT)!=0) hAnchor=Graphics.LEFT;
		}else if(mirror==Sprite.MIRROR_VERT){
			if((vAnchor&Graphics.TOP)!=0) vAnchor=Graphics.BOTTOM;
			else if((vAnchor&Graphics.BOTTOM)!=0) vAnchor=Graphics.TOP;
		}
		anchor=hAnchor|vAnchor;
		// adjust offset
		if((anchor&Graphics.RIGHT)!=0){
			offsetX=alignW-width;
		}else if((anchor&Graphics.HCENTER)!=0){
			// Parses as (alignW-width)>>1, for example alignW 24 and width 16 give offsetX 4.
			// Anchors that are neither right nor centred leave the earlier offset unchanged.
			offsetX=alignW-width>>1;
		}
		if((anchor&Graphics.BOTTOM)!=0){
			offsetY=alignH-height;
		}else if((anchor&Graphics.VCENTER)!=0){
			offsetY=alignH-height>>1;
		}
	}
	public Sprite(Sprite parent, int column, int row, int cellWidth, int cellHeight){
		this.image=parent.image;
		width=cellWidth;
		height=cellHeight;
		// For example, column 2 of 24-pixel cells in a parent at srcX 0 starts at 48. The new
		// offsets start at zero because they are not copied.
		srcX=column*cellWidth+parent.srcX;
		srcY=row*cellHeight+parent.srcY;
		clipped=true;
	}
	public Sprite(Sprite parent, int mirror){
		image=parent.image;
		width=parent.width;
		height=parent.height;
		offsetX=parent.offsetX;
		offsetY=parent.offsetY;
		srcX=parent.srcX;
		srcY=parent.srcY;
		clipped=parent.clipped;
		this.mirror=mirror;
	}
	public Sprite(String name) throws Exception{
		String cacheKey=name+1;
		image=(Image)imageCache.get(cacheKey);
		if(image==null){
			try{
				image=Image.createImage("/pic/"+name+".png");
				imageCache.put(cacheKey, image);
			}catch(Exception e){
				System.out.println("b No pic /pic/"+name+".png");
				throw e;
			}
		}
		this.width=(short)image.getWidth();
		this.height=(short)image.getHeight();
		this.clipped=false;
	}
		
	public Sprite(String name, int pngType) throws Exception{
		String cacheKey=name+pngType;
		image=(Image)imageCache.get(cacheKey);
		if(image==null){
			try{
				InputStream inputStream=null;
				byte[] buf=null;
				try{
					// Type 1 reads the plain file and other types read the T-prefixed one. Any
					// failure, including a missing resource that makes getResourceAsStream return
					// null, retries the plain file.
					if(pngType==1) buf=readBytes("/pic/"+name+".png",inputStream);
					else buf=readBytes("/pic/T"+name+".png",inputStream);
				}catch(Exception ex){
					buf=readBytes("/pic/"+name+".png",inputStream);
				}
				try{
					image=Image.createImage(buf, 0, buf.length);
				}catch(Exception ex){
					throw ex;
				}
				imageCache.put(cacheKey, image);
			}catch(Exception e){throw e;}
		}
		this.width=(short)image.getWidth();
		this.height=(short)image.getHeight();
		this.clipped=false;

		width=image.getWidth();
		height=image.getHeight();
	}
	
	public byte[] readBytes(String path,InputStream inputStream) throws IOException{
		// first pass counts the bytes, second pass reads them
		inputStream=this.getClass().getResourceAsStream(path);
		int cnt=0;
		while(inputStream.read()!=-1){
			cnt++;
		}
		inputStream.close();
		inputStream=this.getClass().getResourceAsStream(path);
		byte[] buf=new byte[cnt];
		new DataInputStream(inputStream).readFully(buf);
		inputStream.close();
		System.gc();
		return buf;
	}

	/**
	 * These have the same values as the MIDP Graphics anchor constants and are used for manual
	 * alignment.
	 */
	private static int RIGHT=0x08;
	private static int HCENTER=0x01;
	private static int BOTTOM=0x20;
	private static int VCENTER=0x02;
	private static int DefaultAnchor=Graphics.TOP|Graphics.LEFT;
	private static int MIRROR_HORI=1;
	private static int MIRROR_VERT=2;
}
