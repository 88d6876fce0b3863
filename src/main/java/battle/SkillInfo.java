/*
 * Holds the data for one skill a group owns: its id, name and category read from the skill table,
 * and values such as level, damage rates, proficiency, MP cost, proficiency cap and power.
 * Setters, getters and incrementers change these values. A static counter is shared by all
 * instances.
 */
package battle;

// 招式信息
public final class SkillInfo
{
	/**
	 * Matches the record key that SkillManager.addSkill uses to read the other columns from
	 * /allSkill.db.
	 */
	private int id; // 編號
	private String name; // 姓名
	private int level; // 等級
	/**
	 * Comes from column 12 of the skill record. martialRate comes from column 13.
	 */
	private int physicalRate; // 物攻倍率
	private int martialRate; // 武攻倍率
	private int proficiency; // 熟練度
	/**
	 * Comes from column 7 of the skill record when the skill is added.
	 */
	private int mpCost; // 消耗MP
	private int maxProficiency; // 熟練度上限
	private int power; // 力量
	/**
	 * SkillManager filters its name and id lists by this value, for example to build one
	 * category's menu.
	 */
	private int category; // 類別
	/**
	 * Static, so a single value is shared by every SkillInfo. resetGlobalCount sets it back to 0,
	 * and incrementGlobalCount raises it by one.
	 */
	private static int globalCount;
	
	public final void setId(int id)
	{
		this.id = id;
	}
	
	public final int getId()
	{
		return id;
	}
	
	public final void setLevel(int level)
	{
		this.level = level;
	}
	
	public final int getLevel()
	{
		return level;
	}
	
	public final void levelUp(int increment)
	{
		level++;
	}
	
	public final void setName(String name)
	{
		this.name = name;
	}
	
	public final String getName()
	{
		return name;
	}
	
	public final void setPhysicalRate(int physicalRate)
	{
		this.physicalRate = physicalRate;
	}
	
	public final int getPhysicalRate()
	{
		return physicalRate;
	}
	
	/**
	 * Adds the increment, which may be negative. The sum can overflow int with no check.
	 */
	public final void increasePhysicalRate(int increment)
	{
		physicalRate += increment;
	}
	
	public final void setMartialRate(int martialRate)
	{
		this.martialRate = martialRate;
	}
	
	public final int getMartialRate()
	{
		return martialRate;
	}
	
	public final void increaseMartialRate(int increment)
	{
		martialRate += increment;
	}
	
	public final void setProficiency(int proficiency)
	{
		this.proficiency = proficiency;
	}
	
	public final int getProficiency()
	{
		return proficiency;
	}
	
	public final void incrementProficiency(int increment)
	{
		proficiency++;
	}
	
	public final void setMpCost(int mpCost)
	{
		this.mpCost = mpCost;
	}
	
	public final int getMpCost()
	{
		return mpCost;
	}
	
	public final void increaseMpCost(int increment)
	{
		mpCost += increment;
	}
	
	public final void setMaxProficiency(int maxProficiency)
	{
		this.maxProficiency = maxProficiency;
	}
	
	public final int getMaxProficiency()
	{
		return maxProficiency;
	}
	
	public final void boostMaxProficiency(int increment)
	{
		maxProficiency += 10;
	}
	
    /**
     * Always resets the counter to 0.
     */
    public static void resetGlobalCount(int value)
    {
        globalCount = 0;
    }
    
    public static int getGlobalCount()
    {
        return globalCount;
    }
    
    public static void incrementGlobalCount(int increment)
    {
        globalCount++;
    }
    
    public final void setCategory(int category)
    {
		this.category = category;
	}
	
	public final int getCategory()
	{
		return category;
	}
	
	public final void setPower(int power)
	{
		this.power = power;
	}
	
	public final int getPower()
	{
		return power;
	}
	
	public final void boostPower(int increment)
	{
		power += 5;
	}
}
