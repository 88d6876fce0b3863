/*
 * Keeps three static skill lists for groups 0 to 2, built from /allSkill.db records, and runs the
 * battle skill animations. Query methods choose a list with the same group switch and copy results
 * into new arrays. loadSkillImage must run first, because every AnimatedSprite here is built from
 * skillSprite. updateSkillEffects and applySkillAction are called once per frame. They report the
 * end of an animation through BattleScene.nextState or BattleController.skillAnimDone. The static
 * index, progress, advanced and spawned carry the state of a sequence between frames and are
 * shared by all instances.
 */
package battle;

import app.text.TextLookup;
import game.MapCanvas;
import java.util.Vector;

// 管理三組技能及其招式動畫效果
public final class SkillManager
{
	private static Vector firstHeroSkills;
	private static Vector secondHeroSkills;
	private static Vector thirdHeroSkills;
    private static SkillEffect mainEffect; // 主要效果
    private SkillEffect extraEffect; // 額外效果
    private boolean extraInitialized; // 額外已初始化
    private boolean started; // 已開始
    public Vector effects = new Vector(); // 效果
    public static RenroNex.AnimatedSprite skillSprite; // 招式精靈
    public boolean initialized; // 已初始化
    public static int index, progress = 0;
    public static boolean advanced;
    public static boolean spawned; // 已生成
    public boolean finished; // 完成
    int counter; // 計數
	
	/**
	 * Replaces the static lists, so creating another SkillManager drops every skill stored before.
	 */
	public SkillManager()
	{
		firstHeroSkills = new Vector();
		secondHeroSkills = new Vector();
		thirdHeroSkills = new Vector();
	}
	
	public final void addSkill(int group, int skillId)
	{
		// Reads the name, category, both rates and MP cost from columns 3, 2, 12, 13 and 7 of the
		// record. Integer.parseInt throws if a numeric column does not parse. A new skill starts
		// at level 1 with cap 20 and power 30.
		SkillInfo skill = new SkillInfo();
		skill.setId(skillId);
		skill.setName(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 3));
		skill.setCategory(Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 2)));
		skill.setPhysicalRate(Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 12)));
		skill.setMartialRate(Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 13)));
		skill.setMpCost(Integer.parseInt(TextLookup.lookup("/allSkill.db", String.valueOf(skillId), 7)));
		skill.setLevel(1);
		skill.setMaxProficiency(20);
		skill.setPower(30);
		// A group outside 0 to 2 leaves target as this local Vector, so the skill is stored in no
		// group.
		Vector target = new Vector();
		switch(group)
		{
			case 0:
				target = firstHeroSkills;
				break;
			case 1:
				target = secondHeroSkills;
				break;
			case 2:
				target = thirdHeroSkills;
				break;
			default:
				break;
		}
		target.addElement(skill);
	}
	
	/**
	 * Linear scan by id. For an unknown group it searches an empty Vector and returns false.
	 */
	public static boolean hasSkill(int group, int detailId)
	{
		Vector list = new Vector();
		switch(group)
		{
			case 0:
				list = firstHeroSkills;
				break;
			case 1:
				list = secondHeroSkills;
				break;
			case 2:
				list = thirdHeroSkills;
				break;
			default:
				break;
		}
		int i = 0;
		while(i < list.size())
		{
			if(((SkillInfo) list.elementAt(i)).getId() == detailId)
				return true;
			++i;
		}
		return false;
	}

	/**
	 * Returns names in the order they were added, keeping only the given category. The array is
	 * empty if nothing matches.
	 */
	public static String[] getSkillNames(int group, int category)
	{
		Vector list = new Vector();
		switch(group)
		{
			case 0:
				list = firstHeroSkills;
				break;
			case 1:
				list = secondHeroSkills;
				break;
			case 2:
				list = thirdHeroSkills;
				break;
			default:
				break;
		}
		Vector names = new Vector();
		int i = 0;
		while(i < list.size())
		{
			if(((SkillInfo) list.elementAt(i)).getCategory() == category)
				names.addElement(((SkillInfo) list.elementAt(i)).getName());
			i++;
		}
		String[] result = new String[names.size()];
		names.copyInto(result);

		return result;
	}

	public static int[] getSkillIds(int group, int category)
	{
		Vector list = new Vector();
		switch(group)
		{
			case 0:
				list = firstHeroSkills;
				break;
			case 1:
				list = secondHeroSkills;
				break;
			case 2:
				list = thirdHeroSkills;
			default:
				break;
		}
		// Ids are gathered as strings and parsed back, giving the ids of matching skills in list
		// order.
		Vector ids = new Vector();
		for(int i = 0; i < list.size(); i++)
		{
			if(((SkillInfo) list.elementAt(i)).getCategory() == category)
			    ids.addElement(String.valueOf(((SkillInfo) list.elementAt(i)).getId()));
		}
		String[] idStrings = new String[ids.size()];
		ids.copyInto(idStrings);
		int[] result = new int[idStrings.length];
		for(int j = 0; j < idStrings.length; j++)
			result[j] = Integer.parseInt(idStrings[j]);
		return result;
	}

	public static int[] getAllSkillIds(int group)
	{
		Vector list = new Vector();
		switch(group)
		{
			case 0:
				list = firstHeroSkills;
				break;
			case 1:
				list = secondHeroSkills;
				break;
			case 2:
				list = thirdHeroSkills;
				break;
			default:
				break;
		}
		int[] result = new int[list.size()];
		// The group parameter is reused as the loop index once the list has been chosen.
		for(group = 0; group < list.size(); ++group)
			result[group] = ((SkillInfo) list.elementAt(group)).getId();
		return result;
	}
	
    public static String[] getAllSkillNames(int index)
    {
    	Vector list = new Vector();
    	switch(index)
    	{
    		case 0:
				list = firstHeroSkills;
				break;
			case 1:
				list = secondHeroSkills;
				break;
			case 2:
				list = thirdHeroSkills;
				break;
			default:
				break;
    	}
        String[] p = new String[list.size()];
        for(int v = 0; v < list.size(); ++v)
        	p[v] = ((SkillInfo) list.elementAt(v)).getName();
        return p;
    }
    
    public static SkillInfo[] getSkillArray(int group)
    {
    	Vector skills = new Vector();
    	// This switch has no default, so an unknown group yields an empty array.
    	switch(group)
    	{
    		case 0:
    			skills = firstHeroSkills;
    			break;
    		case 1:
    			skills = secondHeroSkills;
    			break;
    		case 2:
    			skills = thirdHeroSkills;
    			break;
    	}
    	SkillInfo[] result = new SkillInfo[skills.size()];
        skills.copyInto(result);
        return result;
    }
    
    public static void resetGroup(int index)
    {
    	switch(index)
    	{
    		case 0:
				firstHeroSkills = new Vector();
				break;
			case 1:
				secondHeroSkills = new Vector();
				break;
			case 2:
				thirdHeroSkills = new Vector();
				break;
    	}
    }
    
    /**
     * In case 3, what 0 shifts the second list into the first and the third into the second. Lists
     * A, B, C become B, C and empty. what 1 shifts only the third into the second, and any other
     * value clears the third. Case 2 with what 0 shifts the second into the first.
     */
    public final void removeActor(int which, int what)
    {
    	switch(which)
    	{
			case 1:
	    		firstHeroSkills.removeAllElements();
	    		break;
    		case 2:
    			if(what == 0)
    			    moveSecondToFirst();
    			else
    			    secondHeroSkills.removeAllElements();
    			break;
    		case 3:
    			if(what == 0)
    			{
    			    moveSecondToFirst();
    			    moveThirdToSecond();
    			}
    			else if(what == 1)
    			    moveThirdToSecond();
    			else
    			    thirdHeroSkills.removeAllElements();
    			break;
    	}
    }
    
    private static void moveSecondToFirst()
    {
    	// Copies the elements out before removeAllElements, because the emptied Vector would
    	// otherwise lose them. The first slot gets a new Vector.
    	SkillInfo[] array = new SkillInfo[secondHeroSkills.size()];
    	secondHeroSkills.copyInto(array);
    	firstHeroSkills = new Vector();
    	secondHeroSkills.removeAllElements();
    	for(int i = 0; i < array.length; i++)
    	    firstHeroSkills.addElement(array[i]);
    }
    
    private static void moveThirdToSecond()
    {
    	SkillInfo[] array = new SkillInfo[thirdHeroSkills.size()];
    	thirdHeroSkills.copyInto(array);
    	secondHeroSkills = new Vector();
    	thirdHeroSkills.removeAllElements();
    	for(int i = 0; i < array.length; i++)
    	    secondHeroSkills.addElement(array[i]);
    }
    
    public static void loadSkillImage()
    {
    	String spritesheet = "/picture/skill.sprite";
    	String picturesheet = "/picture/skill.png";
    	skillSprite = MapCanvas.loadSpriteResource(spritesheet, picturesheet);
    }
    
    private void initEffect()
    {
    	// The guard is per instance but mainEffect is static, so another instance's first call
    	// replaces the shared effect.
    	if(initialized) return;
    	mainEffect = new SkillEffect();
    	RenroNex.AnimatedSprite sp = new RenroNex.AnimatedSprite(skillSprite);
    	mainEffect.animation = sp;
    	initialized = true;
    }
    
    public final void updateSkillEffects(RenroNex.ScreenGraphics g, int asType, BattleScene evt, int pX, int pY)
    {
    	// Case 2 only draws its own falling effects, so mainEffect is not needed there.
    	if(asType != 2)
    	    initEffect();
    	// Mode 1 plays skillCode[0] once and then sets nextState 2. Mode 2 is a falling volley.
    	// Modes 3 and 5 play skillCode in order. Mode 4 plays the main effect with an overlay
    	// frame.
    	switch(asType)
    	{
    		case 1:
    			startEffect(evt.skillCode[0], 1, pX, pY);
    			updateAndRenderMain(g);
    			finishEffect(evt);
    			break;
    		case 2:
    			// 每次生成2到3個隨機位置的下落效果
    			if(!spawned)
    			{
    				int dmg = 0, m = 0;
    				switch(asType)
    				{
    					case 2:
    						// Each batch adds 2 or 3 effects at a random x from 15 to 225. Each
    						// starts at y 0 and uses frame skillCode[0].
    						m = RenroNex.GameUtils.randomInt(2, 3);
    						dmg = evt.skillCode[0];
    						for(int i = 0; i < m; i++)
    						{
    							switch(asType)
    							{
    								case 2:
    						    			extraEffect = new SkillEffect();
    						    			RenroNex.AnimatedSprite sp = new RenroNex.AnimatedSprite(skillSprite);
    						    			extraEffect.animation = sp;
    						    			int r1 = RenroNex.GameUtils.randomInt(15, 225);
    						    			int r2 = RenroNex.GameUtils.randomInt(170, 240);
    						    			extraEffect.step = 20;
    	                                    // posY becomes 58 + 20 × growth, clamped to the
    	                                    // target. For a target of 200, growth 7 gives 198 and
    	                                    // growth 8 gives 218, clamped to 200, so that effect
    	                                    // lands on its eighth frame.
    	                                    extraEffect.baseValue = 58;
    						    			extraEffect.startX = r1;
    						    			extraEffect.targetValue = r2;
    						    			extraEffect.growth = 0;
    						    			extraEffect.setPosition(extraEffect.startX, 0);
    						    			extraEffect.activate(1);
    						    			extraEffect.syncFrame(dmg);
    						    			effects.addElement(extraEffect);
    						    			break;
    						    		default:
    						    			break;
    								}
    							}
    					    	break;
    					   	default:
    					   		break;
    				}
    				spawned = true;
    			}
    			if(!finished)
    			{
    				// Starting with spawned false, counts 5, 10 and 15 clear spawned, so three
    				// more batches follow the first. That gives four batches, 8 to 12 effects,
    				// before finished stops spawning.
    				if(counter < 16)
    				{
    					counter++;
    					if(counter % 5 == 0)
    						spawned = false;
    				}
    				else
    				{
    					counter = 0;
    					finished = true;
    				}
    			}
    			switch(asType)
    			{
    				case 2:
    					for(int i = 0; i < effects.size(); i++)
    					{
    						// isComplete also switches a landed effect off, so it is skipped here
    						// and no longer drawn.
    						if(((SkillEffect) effects.elementAt(i)).isComplete()) continue;
    						// 向下移動，不超過目標位置
    						SkillEffect effect = (SkillEffect) effects.elementAt(i);
    						effect.growth++;
    						effect.posY = effect.baseValue + effect.step * effect.growth;
    						effect.posY = Math.min(effect.targetValue, effect.posY);
    					}
    					break;
    				default:
    					break;
    			}
    			switch(asType)
    			{
    				case 2:
    					for(int i = 0; i < effects.size(); i++)
    						((SkillEffect) effects.elementAt(i)).render(g);
    					break;
    				default:
    					break;
    			}
    			// The volley ends only when every effect has landed. The state then moves to 3 and
    			// targetMode is set to 1.
    			boolean isCompleted = true;
    			for(int i = 0; i < effects.size(); i++)
    			{
    				if(!((SkillEffect) effects.elementAt(i)).isComplete())
    				{
    					isCompleted = false;
    					break;
    				}
    			}
    			if(isCompleted == true)
    			{
    				evt.nextState = 3;
    				BattleScene.targetMode = 1;
    			}
    			break;
    		case 3:
    			updateSkillAnim(g, evt, pX, pY);
    			break;
    			
    		case 4:
    			if(!extraInitialized)
    			{
    				// The overlay is built once per play. finishEffect clears extraInitialized so
    				// the next play rebuilds it.
    				extraEffect = new SkillEffect();
    				RenroNex.AnimatedSprite sp = new RenroNex.AnimatedSprite(skillSprite);
    				extraEffect.animation = sp;
    				extraInitialized = true;
    			}
    			startEffect(evt.skillCode[0], 1, pX, pY);
    			// asType is reused to hold the overlay frame index from skillCode[1].
    			asType = evt.skillCode[1];
    			if(!started)
    			{
    				extraEffect.activate(1);
    				started = true;
    			}
    			extraEffect.syncFrame(asType);
    			extraEffect.setPosition(pX, pY);
    			updateAndRenderMain(g);
    			extraEffect.update();
    			extraEffect.render(g);
    			finishEffect(evt);
    			break;
    		case 5:
    			updateSkillAnim(g, evt, pX, pY);
    			break;
    		default:
    			break;
    	}
    }
    
    public final void applySkillAction(RenroNex.ScreenGraphics g, BattleController bView, int from, int[] ids, int fX, int fY)
    {
    	// While MapCanvas.checkSecondKey returns true, the whole frame is skipped.
    	if(MapCanvas.checkSecondKey()) return;
    	switch(from)
    	{
    		case 1:
    			initEffect();
    			if(index < ids.length)
    			{
    				startEffect(ids[index], 1, fX, fY);
    				updateAndRenderMain(g);
    			}
    			// When an animation ends, index moves forward once, guarded by advanced, and
    			// progress becomes 2 × index. spawned stays true until BattleScene.damageShown, so
    			// the next animation waits for the damage display. With 3 ids, skillAnimDone is
    			// set after the third ends and index reaches 3.
    			if(!mainEffect.active)
    			{
    				if(!advanced)
    				{
    					index++;
    					progress = 2 * index;
    					advanced = true;
    				}
    				if(BattleScene.damageShown)
    				{
    					spawned = false;
    					advanced = false;
    					BattleScene.damageShown = false;
    				}
    				if(index == ids.length)
    			    {
    					mainEffect.active = false;
    					progress = 0;
    					bView.skillAnimDone = 1;
                    }
    			}
    			break;
    		case 2:
    			initEffect();
    			// Mode 2 plays only ids[0] and signals done when it ends.
    			startEffect(ids[0], 1, fX, fY);
    			updateAndRenderMain(g);
    			if(!mainEffect.active)
    				bView.skillAnimDone = 1;
    			break;
    		default:
    			break;
    	}
    }
    
    private static void startEffect(int frameIndex, int status, int pX, int pY)
    {
    	// activate runs once per spawned cycle. The frame and position are reapplied on every
    	// call.
    	if(!spawned)
    	{
    		mainEffect.activate(1);
    		spawned = true;
    	}
    	mainEffect.syncFrame(frameIndex);
    	mainEffect.setPosition(pX, pY);
    }
    
    private static void updateAndRenderMain(RenroNex.ScreenGraphics g)
    {
    	mainEffect.update();
    	mainEffect.render(g);
    }
    
    public final void release()
    {
    	// Drops the shared effect and sprite. loadSkillImage must run again before a fresh
    	// initEffect can build an effect.
    	extraEffect = null;
    	mainEffect = null;
    	skillSprite = null;
    	RenroNex.AnimatedSprite.clearCache();
    }
    
    private void finishEffect(BattleScene v)
    {
    	// Also clears the mode 4 overlay flags, so the next play starts from a new overlay.
    	if(!mainEffect.active)
    	{
    		extraInitialized = false;
    		started = false;
    		v.nextState = 2;
    	}
    }
    
    private void updateSkillAnim(RenroNex.ScreenGraphics g, BattleScene v, int fX, int fY)
    {
    	if(MapCanvas.checkSecondKey()) return;
    	if(index < v.skillCode.length)
		{
			startEffect(v.skillCode[index], 1, fX, fY);
			updateAndRenderMain(g);
		}
    	if(!mainEffect.active)
    	{
    		switch(v.effectType)
    		{
    			// effectType 5 moves straight to the next code. effectType 3 waits for
    			// damageShown, as applySkillAction does.
    			case 5:
    				index++;
    				spawned = false;
    				break;
    			case 3:
    				if(!advanced)
    				{
    					index++;
    					progress = 2 * index;
    					advanced = true;
    				}
    				if(BattleScene.damageShown)
    				{
    					spawned = false;
    					advanced = false;
    					BattleScene.damageShown = false;
    				}
    				break;
    			default:
    				break;
    		}
    		// Once every code has played, progress is reset and the scene moves to state 2.
    		if(index == v.skillCode.length)
    		{
    			mainEffect.active = false;
    			progress = 0;
    			v.nextState = 2;
    		}
    	}
    }
}
