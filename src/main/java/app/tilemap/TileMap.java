/*
 * Loads a tile map described by a key-value config file, either from a resource archive or from
 * plain resources, and draws it through a clamped viewport with per-tile depth ordering. Loading
 * reads the SIZE, TILESET, LAYER, EVENT and OBJECT keys, builds tile sets, layers and event
 * entries, and passes each object record to the object listener. It then commits the new state,
 * resets tile animations and redraws a pre-rendered background view. That view and the base
 * directory are static, so every instance shares them and the latest load decides both. After
 * loading, callers set the viewport, call updateAnimations each frame and then draw, which calls
 * back into the render listener between depth passes.
 */
package app.tilemap;

import RenroNex.ConfigFile;
import RenroNex.GameCanvas;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.ResourceArchive;
import RenroNex.ScreenGraphics;
import RenroNex.Sprite;

import game.MapCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Sprite whose width and height in pixels are columns and rows times a fixed 16-pixel cell; posX
 * and posY give the screen point where the view is drawn.
 */
public final class TileMap extends Sprite {
	/**
	 * Overwritten at the start of every load, even one that later fails; it never ends with a
	 * slash, so names joined to it must bring their own separator.
	 */
	private static String baseDir; // directory of the loaded map file

	/**
	 * Set once when the class is initialized; when true, draw shows the background view with its
	 * overlay and leaves all layer drawing to a single render-listener call.
	 */
	public static boolean bufferBg2 = false;
	
	static {
		String[] names = new String[]{"/config.ini"};
		byte[][] configData = new byte[1][0];
		byte[][] loaded = ResourceArchive.loadEntries(names);
		// When loadEntries returns null, the config is parsed from one empty array, so the lookup
		// below falls back to its default of 0.
		if (loaded != null) {
			configData = loaded;
		}
		ConfigFile config = new ConfigFile(names[0], configData[0]);
		// Only the exact value 1 turns buffering on.
		bufferBg2 = config.getInt("MAP_BUF_BG2", 0) == 1;
	}
	
	private int columns; // the amount of columns of the map
	private int rows; // the amount of rows of the map
	private int viewX; // horizontal offset of the view inside the map
	private int viewY; // vertical offset of the view inside the map
	private int viewWidth; // width of the view
	private int viewHeight; // height of the view
	
	/**
	 * Indexed by the tileset id stored in layer cells minus one; getTileset returns null past the
	 * end.
	 */
	private TileSet tilesets[];
	/**
	 * Drawn in array order by draw, whose loop starts at index 1.
	 */
	private TileLayer layers[];
	/**
	 * Searched from the end by findObject, so a later entry at the same tile wins.
	 */
	private TileSetEntry objects[];
	
	private MapCanvas renderListener; // notified while the layers are drawn
	private MapCanvas objectListener; // receives the objects read from the map

	/**
	 * Shared by all instances; created on the first load that reaches the end, and again after
	 * release clears it, then redrawn at the end of every successful load.
	 */
	private static TileView buffer;
	
	public static String getBaseDir() { return baseDir; }
	
	public final void setObjectListener(MapCanvas listener) {
		objectListener = listener;
	}

	public final int getLayerCount() {
		return layers.length;
	}

	
  /**
   * Sizes the shared view to whole cells covering the screen plus spare cells for scrolling, and
   * gives it a blank image and its graphics to render into.
   */
  private static void createBuffer(TileMap map) {
     buffer = new TileView(map);
     buffer.hasOverlay = bufferBg2;
     buffer.setClip(0, 0, Math.min(GameCanvas.getScreenWidth(), map.getWidth()), Math.min(GameCanvas.getScreenHeight(), map.getHeight()));
     int screenWidth = GameCanvas.getScreenWidth();
     int screenHeight = GameCanvas.getScreenHeight();
     // enough tiles to cover the screen, plus spare ones for scrolling
     buffer.visibleCols = screenWidth / buffer.cellWidth + 1;
     if (screenWidth % buffer.cellWidth != 0) {
        buffer.visibleCols++;
     }
     buffer.visibleRows = screenHeight / buffer.cellHeight + 1;
     if (screenHeight % buffer.cellHeight != 0) {
        buffer.visibleRows++;
     }
     // The image is a whole number of cells, so it is at least as large as the screen.
     buffer.viewWidth = buffer.visibleCols * buffer.cellWidth;
     buffer.viewHeight = buffer.visibleRows * buffer.cellHeight;
     buffer.tileImage = GameImage.createBlank(buffer.viewWidth, buffer.viewHeight);
     buffer.graphics = buffer.tileImage.getGraphics();
  }
  
  /**
   * Redraws the shared view from scratch for the given map, starting at the cell that holds the
   * view's current pixel offset.
   */
  private static void renderBuffer(TileMap map){
     buffer.setClip(0, 0, Math.min(GameCanvas.getScreenWidth(), map.getWidth()), Math.min(GameCanvas.getScreenHeight(), map.getHeight()));
     buffer.resetLayout();
     // clear to opaque black
     buffer.graphics.setColor(0xFF000000);
     buffer.graphics.fillRect(0, 0, buffer.tileImage.getWidth(), buffer.tileImage.getHeight());
     // Pixel offset divided by cell size gives the first cell; offset 40 with 16-pixel cells
     // starts at column 2.
     int startColumn = buffer.offsetX / buffer.cellWidth;
     int startRow = buffer.offsetY / buffer.cellHeight;
     buffer.drawCells(startColumn, startRow, startColumn + buffer.visibleCols, startRow + buffer.visibleRows);
  }
	
	/**
	 * Reads the map and everything it names from one archive and returns true only if all of it
	 * was read; on any failure it returns false, and the earlier map's fields stay as they were.
	 */
	public final boolean load(String filename, String archivePath) {
		ResourceArchive ar = null;
		try{
			ar = ResourceArchive.open(archivePath);	
		}catch(Exception e){
			e.printStackTrace();
		}
		// A null path or an archive that failed to open falls through to reading each file as a
		// separate resource.
		if (archivePath == null||ar == null) // no tileset archive
			return loadFromFile(filename); // read from file

		// A slash at index 0 or none at all gives an empty base; "maps/a.map" gives "maps".
		int i1 = filename.lastIndexOf('/');
		baseDir = null;
		if (i1 < 1) {
			baseDir = "";		
		} else { 
			baseDir = filename.substring(0, i1); 
		}
		
		ConfigFile config = new ConfigFile(); // new config file
		byte[] data = null;
		try{
			data = ar.readEntry(filename); // read file content			 
		}catch(Exception e){
			e.printStackTrace();
		}
		// If readEntry threw, data is still null here and this check reports the map as
		// unreadable.
		if (!config.loadFromBytes(data)) {
			System.out.println("不能打开地图文件:" + filename);
			return false; // can't read data
		}
		String name = config.getString("NAME", null);
		if (name == null) { // no name
			System.out.println("找不到地图名称字段:" + filename);
			return false;
		}
		
		// A SIZE value with only one number leaves rows at 0, giving a map with no height.
		int columns = 1; // columns
		int rows = 0; // rows
		String tilesetList[] = null; // all tile sets used by entire map
		String layerList[] = null; // all layers
		String objectFile = null; // object list
		String eventFile = null; // event list
		
		// cell size in pixels
		int cellwidth = 16;
		int cellheight = 16;
		
		String s = config.getString("SIZE", null);
		if (s != null) { 
			// read the map size
			String sizetmp[] = GameUtils.split(s, ',');
			if (sizetmp != null) {
				// A value that is not a number throws NumberFormatException, which this method
				// does not catch.
				columns = Integer.parseInt(sizetmp[0]);
				if (sizetmp.length > 1)
					rows = Integer.parseInt(sizetmp[1]);
			} else {
				System.out.println("解析地图大小字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到地图大小字段:" + filename);
			return false;
		}
		
		// read the tileset parameter
		tilesetList = null;
		s = config.getString("TILESET", null);
		if (s != null) {
			tilesetList = GameUtils.split(s, ',');
			if (tilesetList == null) {
				System.out.println("解析图块集字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到图块集字段:" + filename);
			return false;
		}
		
		// read layer file names
		layerList = null;
		s = config.getString("LAYER", null);
		if (s != null) { 
			layerList = GameUtils.split(s, ',');
			if (layerList == null) {
				System.out.println("解析图层字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到图层字段:" + filename);
			return false;
		}
		
		// read event list
		eventFile = config.getString("EVENT", null);
		if (eventFile == null) {
			System.out.println("找不到事件字段:" + filename);
			return false;
		}

		// read object list
		objectFile = config.getString("OBJECT", null);
		if (objectFile == null) { 
			System.out.println("找不到事件字段:" + filename);
			return false;
		}
		
		// read in all resources
		String resources[] = new String[(tilesetList.length * 2) + layerList.length + 1 + 1];
		for (i1 = 0; i1 < tilesetList.length; i1++) {
			// Tileset names are not joined to baseDir, unlike layers, events and objects.
			resources[i1 * 2]     = "tilesets" + tilesetList[i1];
			resources[i1 * 2 + 1] = resources[i1 * 2] + ".png";
		}
		for (i1 = 0; i1 < layerList.length; i1++) {
			resources[i1 + tilesetList.length * 2] = (baseDir + layerList[i1]);
		}
		resources[tilesetList.length * 2 + layerList.length] = (baseDir + eventFile);
		resources[tilesetList.length * 2 + layerList.length + 1] = (baseDir + objectFile);
		byte[][] entries = null;
		try{
			entries = ar.readEntries(resources);		 
			ar.close();
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		// convert the raw data to required objects
		TileSet ts[] = new TileSet[tilesetList.length];
		for (i1 = 0; i1 < ts.length; i1++) { // read image and tile set
				
			// The even slot holds the tileset data and the odd slot the matching ".png" image.
			ts[i1] = TileSet.fromBytes(entries[i1 * 2], entries[i1 * 2 + 1]);
			if (ts[i1] == null) { // error
				System.out.println("不能加载图块集:" + filename + "," + baseDir + tilesetList[i1]);
				return false; // can't read tileset
			}
		}
		
		TileLayer tl[] = new TileLayer[layerList.length];
		for (i1 = 0; i1 < layerList.length; i1++) {
			tl[i1] = TileLayer.fromBytes(entries[i1+tilesetList.length*2]);	
			if (tl[i1] == null) {
				System.out.println("不能加载图层:" + filename + "," + baseDir + layerList[i1]);
				return false;
			}
		}
		
		// Event entries are parsed without a null check, so whatever fromBytes returns becomes the
		// objects array.
		TileSetEntry[] objects = TileSetEntry.fromBytes(entries[tilesetList.length*2 + layerList.length]);
		
		// now lets see the objects
		InputStream in = new ByteArrayInputStream(entries[tilesetList.length * 2 + layerList.length + 1]);
						
		try { // check the object file header
				// The stream must begin with a fixed four-byte magic value and then version byte
				// 1; either mismatch fails the load silently.
				if (GameUtils.readInt(in, 0) != 0x424F424A)
					return false; // magic not found
				if (GameUtils.readByte(in) != 0x01)
					return false; // wrong version
				
				// read the object entries
				int count = GameUtils.readShort(in, 1);
				while (count > 0) {
					int   id = GameUtils.readByte(in);
					GameUtils.readByte(in); // type, not used
					int   tx = GameUtils.readShort(in, 1);
					int   ty = GameUtils.readShort(in, 1);
					
					String param = GameUtils.readString(in, 0);
					GameUtils.readInt(in, 1); // not used
					// The object listener must be set with setObjectListener before loading, and
					// records reach it before the load is known to succeed.
					objectListener.addMapObject(id, tx, ty, param);
					count--;
				}			
		} catch (IOException ioe) {
				System.out.println("对象加载出错:" + filename + "," + baseDir + objectFile);
				return false;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// all things are set, now change the object
		this.columns = columns;
		this.rows = rows;
		tilesets = ts;
		layers = tl;
		this.objects = objects;
		this.width = (cellwidth * this.columns);
		this.height = (cellheight * this.rows);
		initAnimations();
		
         // The shared view is created only once; later loads reuse its size and image and just
         // redraw it.
         if (buffer == null) {
        		createBuffer(this);
         }
         renderBuffer(this);
		
		return true;
	}
	
	/**
	 * Same steps as load, but each file is opened as its own resource and tilesets come from
	 * "/tilesets" plus the listed name.
	 */
	private boolean loadFromFile(String filename) {
		int i1 = filename.lastIndexOf('/');
		baseDir = null;
		if (i1 < 1) {
			baseDir = "";		
		} else { 
			baseDir = filename.substring(0, i1); 
		}
		
		ConfigFile config = new ConfigFile(); // new config file
		if (!config.loadFromResource(filename)) {
			System.out.println("不能打开地图文件:" + filename);
			return false; // can't read data
		}
		String name = config.getString("NAME", null);
		if (name == null) { // no name
			System.out.println("找不到地图名称字段:" + filename);
			return false;
		}
		
		int columns = 1; // columns
		int rows = 0; // rows
		String tilesetList[] = null; // all tile sets used by entire map
		String layerList[] = null; // all layers
		String objectFile = null; // object list
		String eventFile = null; // event list
		
		// cell size in pixels
		int cellwidth = 16;
		int cellheight = 16;
		
		String s = config.getString("SIZE", null);
		if (s != null) { 
			// read the map size
			String sizetmp[] = GameUtils.split(s, ',');
			if (sizetmp != null) {
				columns = Integer.parseInt(sizetmp[0]);
				if (sizetmp.length > 1)
					rows = Integer.parseInt(sizetmp[1]);
			} else {
				System.out.println("解析地图大小字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到地图大小字段:" + filename);
			return false;
		}
		
		// read the tileset parameter
		tilesetList = null;
		s = config.getString("TILESET", null);
		if (s != null) {
			tilesetList = GameUtils.split(s, ',');
			if (tilesetList == null) {
				System.out.println("解析图块集字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到图块集字段:" + filename);
			return false;
		}
		
		// read layer file names
		layerList = null;
		s = config.getString("LAYER", null);
		if (s != null) { 
			layerList = GameUtils.split(s, ',');
			if (layerList == null) {
				System.out.println("解析图层字段出错:" + filename);
				return false;
			}
		} else {
			System.out.println("找不到图层字段:" + filename);
			return false;
		}
		
		// read event list
		eventFile = config.getString("EVENT", null);
		if (eventFile == null) {
			System.out.println("找不到事件字段:" + filename);
			return false;
		}

		// read object list
		objectFile = config.getString("OBJECT", null);
		if (objectFile == null) { 
			System.out.println("找不到事件字段:" + filename);
			return false;
		}
		
		TileSet ts[] = new TileSet[tilesetList.length];
		for (i1 = 0; i1 < ts.length; i1++) { // read image and tile set
				
				ts[i1] = TileSet.fromResource("/tilesets" + tilesetList[i1]);
				if (ts[i1] == null) { // error
					System.out.println("不能加载图块集:" + filename + "," + "/tilesets" + tilesetList[i1]);
					return false; // can't read tileset
				}
		}
		
		TileLayer tl[] = new TileLayer[layerList.length];
		for (i1 = 0; i1 < layerList.length; i1++) {
			tl[i1] = TileLayer.fromResource(baseDir + layerList[i1]);	
			if (tl[i1] == null) {
				System.out.println("不能加载图层:" + filename + "," + baseDir + layerList[i1]);
				return false;
			}
		}
		
		TileSetEntry[] objects = TileSetEntry.fromResource(baseDir + eventFile);
					
		// now lets see the objects
		InputStream in = MapCanvas.openResource("".getClass(), baseDir + objectFile);
				
		try {
			if (in != null) { // check the object file header
				if (GameUtils.readInt(in, 0) != 0x424F424A)
					return false; // magic not found
				if (GameUtils.readByte(in) != 0x01)
					return false; // wrong version
			
				// read the object entries
				int count = GameUtils.readShort(in, 1);
				while (count > 0) {
					int   id = GameUtils.readByte(in);
					GameUtils.readByte(in); // type, not used
					int   tx = GameUtils.readShort(in, 1);
					int   ty = GameUtils.readShort(in, 1);
					
					String param = GameUtils.readString(in, 0);
					GameUtils.readInt(in, 1); // not used
					objectListener.addMapObject(id, tx, ty, param);
					count--;
				}						
			}
		} catch (IOException ioe) {
			System.out.println("对象加载出错:" + filename + "," + baseDir + objectFile);
			return false;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// all things are set, now change the object
		this.columns = columns;
		this.rows = rows;
		tilesets = ts;
		this.layers = tl;
		this.objects = objects;
		this.width = (cellwidth * this.columns);
		this.height = (cellheight * this.rows);
		initAnimations();
		
         if (buffer == null) {
        		createBuffer(this);
         }
         renderBuffer(this);
		
		return true;
	}
	
	/**
	 * Puts every animated tile back on frame 0 with timer -1, the mark updateAnimations treats as
	 * a first run, and points each draw-order slot at its own tile.
	 */
	private void initAnimations() {
		for (int i1 = 0; i1 < tilesets.length; i1++) {
			TileSet ts = tilesets[i1];
			for (int i2 = 0; i2 < ts.tiles.length; i2++) {
				Tile t = ts.tiles[i2];
				if (t.getFrameCount() != 0) {
					t.frame = 0;
					t.timer = -1;
				}
				ts.order[i2] = i2;
			}
		}
	}
	
	/**
	 * Advances each animated tile at most one frame per call, once the current time reaches its
	 * deadline, and records the tile index now shown in the tileset's order table.
	 */
	public final void updateAnimations() {
		if (tilesets == null) return;
		for (int i1 = 0; i1 < tilesets.length; i1++) {
			TileSet ts = tilesets[i1];
			for (int i2 = 0; i2 < ts.tiles.length; i2++) {
				Tile t = ts.tiles[i2];
				if (t.getFrameCount() == 0) continue;
				// The first run only starts the clock on frame 0 and does not advance.
				if (t.timer == -1) { // first run
					t.frame = 0;
					int fi = t.getTileIndex();
					int fd = t.getDuration();
					t.timer = GameUtils.currentTimeMillis() + fd;
					ts.order[i2] = fi;
				} else { // later runs
					if (GameUtils.currentTimeMillis() >= t.timer) {
						// The frame wraps; with 3 frames, frame 2 goes to (2 + 1) % 3 = 0, and the
						// next deadline is taken from now, not from the previous deadline.
						t.frame = (t.frame + 1) % t.getFrameCount();
						int fi = t.getTileIndex();
						int fd = t.getDuration();
						t.timer = GameUtils.currentTimeMillis() + fd;
						ts.order[i2] = fi;
					}
				}
			}
		}
	}
	
	/**
	 * Paints the shared background view, then each layer from index 1 up in ascending tile depth,
	 * restoring the caller's clip at the end.
	 */
	public final void draw(ScreenGraphics g) {
		int drawX = this.posX;
		int drawY = this.posY;
		MapCanvas map = renderListener;
		
	    int w=this.viewWidth;
	    int h=this.viewHeight;
	    // Visible cells use a fixed 16-pixel size; viewX 40 with width 240 spans columns 40 / 16 =
	    // 2 to 280 / 16 = 17, then both are clamped to 0..columns-1.
	    int startColumn = viewX / 16;
	    int startRow = viewY / 16;
	    int endColumn = (viewX + w) / 16;
	    int endRow = (viewY + h) / 16;
	    int startColumn2 = Math.min(columns - 1, Math.max(0, startColumn));
	    int endColumn2 = Math.min(columns - 1, Math.max(0, endColumn));
	    int startRow2 = Math.min(rows - 1, Math.max(0, startRow));
	    int endRow2 = Math.min(rows - 1, Math.max(0, endRow));
	    
	    int clipx=g.getClipX();
	    int clipy=g.getClipY();
	    int clipw=g.getClipWidth();
	    int cliph=g.getClipHeight();	    
	    
	    // screen position of the first visible cell
	    startColumn=drawX + (startColumn2 << 4) - viewX;
	    startRow=drawY + (startRow2 << 4) - viewY;
	    
	    // All drawing is limited to the view rectangle at the sprite's position.
	    g.intersectClip(drawX, drawY, w,h);
	    
		if(bufferBg2){
			if (buffer != null) {
				buffer.hasOverlay = true;
				buffer.setPosition(viewX,viewY);
				buffer.updatePosition();
				buffer.paint(g);
				// The clip is restored and narrowed again after the buffer paints, so later
				// drawing still stays inside the view.
				g.setClip(clipx, clipy, clipw, cliph);
				g.intersectClip(drawX, drawY, w, h);
			}
			
		   // In this mode the render listener gets 100 for layer, last depth and depth, and no
		   // layer is drawn here.
		   if (map != null) map.drawMap(g, 100, 100, 100, this);
		}else{
			if (buffer != null) {
				buffer.hasOverlay = false;
				buffer.setPosition(viewX,viewY);
				buffer.updatePosition();
				buffer.paint(g);
				g.setClip(clipx, clipy, clipw, cliph);
				g.intersectClip(drawX, drawY, w, h);
			}

			if (layers != null) {
				// the depth is not reset between layers
				int depth = 0;
			    for (int i1 = 1; i1 < layers.length; i1++) {
			        TileLayer layer = getLayer(i1);
			        int cw = layer.cellWidth;
			        int ch = layer.cellHeight;
			        int nextDepth;
			        int lastDepth = -1;
			        
		            // Each pass draws only tiles whose depth equals the current depth and records
		            // the smallest greater depth seen, which the next pass draws; the loop ends
		            // once no greater depth is found.
		            do {
		                if (map != null){
		                    // Before each pass the listener gets the layer index, the depth just
		                    // drawn (-1 before the first pass) and the depth about to be drawn.
		                    map.drawMap(g, i1, lastDepth, depth, this);
		                }
		                nextDepth = -1;
		                int curX = startColumn;
		                int curY = startRow;
		                
		                // map layer display code
		                for(int y = startRow2; y <= endRow2; y ++){
		                    for(int x = startColumn2; x <= endColumn2; x++){
		                        int value = layer.getCell(x, y);
		                        // A cell packs tileset id + 1 in bits 12-15, flip or rotation
		                        // flags in bits 9-11 and tile id + 1 in bits 0-8; 0x2205 gives
		                        // tileset index 1, flags 1 and tile 4.
		                        int tilesetId = (value >> 12) & 0xF;
		                        if(tilesetId != 0) {
		                            TileSet ts = this.getTileset(tilesetId - 1);
		                            if(ts != null){
		                                int tileId = value & 0x1FF;
		                                tileId--;                                    
		                                int flags = (value >> 9) & 0x7;                               
		                                Tile tile = ts.getTile(tileId);
		                                if(tile != null){
		                                    int index = tile.getDepth();
		                                    if(index == depth){
		                                        ts.drawTile(g, curX, curY, tileId, flags);
		                                    }else if(index > depth &&
		                                                (nextDepth == -1 || nextDepth > index)){
		                                        nextDepth = index;
		                                    }
		                                }                                    
		                                
		                            }                                
		                        }
		                        curX += cw;
		                    }
		                    curY += ch;
		                    curX  = startColumn;                        
		                }
		                // prepare for the next loop (if any)
		                lastDepth = depth;
		                // Because the loop exits only when depth is -1, every layer after the
		                // first begins its passes at depth -1.
		                depth = nextDepth;
		            } while (depth != -1);                
			        if (map != null) {
			           // A depth of -1 tells the listener this layer is finished.
			           map.drawMap(g, i1, lastDepth, -1, this);
			        }
			    }
				
				
			}
		}
		// Called in both modes, with -1 in every argument, once all layers are drawn.
		if (map != null) map.drawMap(g, -1, -1, -1, this);
	    g.setClip(clipx, clipy, clipw, cliph);    
	}
	
	/**
	 * Returns the last event entry at the given tile, or null when none matches.
	 */
	public final TileSetEntry findObject(int tx, int ty) {
	    for (int i1 = objects.length - 1; i1 >= 0; i1--) {
	        TileSetEntry entry = null;
	        if (i1 < 0 || i1 > objects.length) {
	        	entry = null;
	        }
	        else{
	        	entry = objects[i1];
	        }
		    if (entry.tileX == tx && entry.tileY == ty) return entry;
	    }
	    return null;
	}
	
	public final int getColumns() { return columns; }
	
	public final int getRows() { return rows; }
	
	public final void setRenderListener(MapCanvas listener) { this.renderListener = listener; }
	
	public final TileLayer getLayer(int idx) {
		if (idx < 0 || idx > layers.length) {
			throw new IndexOutOfBoundsException();
		}
		return layers[idx];
	}
	
	public final TileSet getTileset(int idx) {
		if (tilesets == null || idx > tilesets.length - 1) return null;
		return tilesets[idx];
	}
	
	/**
	 * Decodes the cell at the given tile the same way draw does, returning null for an empty cell,
	 * a missing tileset or a tile id of 0.
	 */
	public final Tile getTile(int layerId, int tx, int ty) {
	    if (layerId < 0 || layerId > layers.length) {
	        throw new IndexOutOfBoundsException();
	    }
	    // part 1 get the tileset number
	    int tilesetId = layers[layerId].getCell(tx, ty);
	    tilesetId = ((tilesetId >> 12) & 0xF) - 1;
	    if(tilesetId < 0) return null;
	    TileSet ts = this.getTileset(tilesetId);
	    if(ts == null) return null;
	    // part 2 - get the associated tile for that tileset
	    int tileId = layers[layerId].getCell(tx, ty);
	    tileId = (tileId & 0x1FF) - 1;
	    if(tileId < 0) return null;
	    return ts.getTile(tileId);
	}
	
	/**
	 * Negative sizes are stored as 0; the position is then clamped to the map.
	 */
	public final void setViewport(int x, int y, int w, int h) {
		if (w < 0) {
			this.viewWidth = 0;
		} else {
			this.viewWidth = w;
		}
		if (h < 0) {
			this.viewHeight = 0;
		} else {
			this.viewHeight = h;
		}
		clampView(x, y);
	}

	/**
	 * Keeps the view inside the map; width 320 with viewWidth 240 turns x 100 into 80, and a map
	 * narrower than the view pins the position at 0.
	 */
	private void clampView(int x, int y) {
		if (x < 0) this.viewX = 0;
			else if (x + viewWidth > this.width) {
				this.viewX = width - viewWidth;
				if (this.viewX < 0) this.viewX = 0;
			}
				else this.viewX = x;
	
		if (y < 0) this.viewY = 0;
			else if (y + this.viewHeight > this.height) {
				this.viewY = height - viewHeight;
				if (this.viewY < 0) this.viewY = 0;
			}
				else this.viewY = y;
	}
	
	/**
	 * Moves the view by the given deltas with the same clamping, and does nothing while
	 * MapCanvas.checkFirstKey() returns true.
	 */
	public final void scroll(int x, int y) {
		if(MapCanvas.checkFirstKey()) return;
		clampView(viewX + x, viewY + y);
	}
	
	public final int getViewX() { return viewX; }
	
	public final int getViewY() { return viewY; }
	
	/**
	 * Drops the shared view, so the next load builds a new one, and clears every tileset's image;
	 * the tileset array itself is kept.
	 */
	public final void release() {
		buffer = null;
	    TileSet ts = null;
	    if (tilesets != null) {
	        for (int i1 = 0, lmt = tilesets.length; i1 < lmt; i1++) {
	            ts = tilesets[i1];
	            ts.image = null;
	        }
	    }
	}
	

}
