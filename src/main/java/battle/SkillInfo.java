package battle;

// 招式信息
public final class SkillInfo
{
	private int id; // 編號
	private String name; // 姓名
	private int level; // 等級
	private int cost; // 花費
	private int range; // 範圍
	private int damage; // 傷害
	private int cooldown; // 冷卻
	private int maxLevel; // 最大級別
	private int power; // 力量
	private int duration; // 持續時間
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
	
	public final void setCost(int cost)
	{
		this.cost = cost;
	}
	
	public final int getCost()
	{
		return cost;
	}
	
	public final void increaseCost(int increment)
	{
		cost += increment;
	}
	
	public final void setRange(int range)
	{
		this.range = range;
	}
	
	public final int getRange()
	{
		return range;
	}
	
	public final void increaseRange(int increment)
	{
		range += increment;
	}
	
	public final void setDamage(int damage)
	{
		this.damage = damage;
	}
	
	public final int getDamage()
	{
		return damage;
	}
	
	public final void incrementDamage(int increment)
	{
		damage++;
	}
	
	public final void setCooldown(int cooldown)
	{
		this.cooldown = cooldown;
	}
	
	public final int getCooldown()
	{
		return cooldown;
	}
	
	public final void increaseCooldown(int increment)
	{
		cooldown += increment;
	}
	
	public final void setMaxLevel(int maxLevel)
	{
		this.maxLevel = maxLevel;
	}
	
	public final int getMaxLevel()
	{
		return maxLevel;
	}
	
	public final void boostMaxLevel(int increment)
	{
		maxLevel += 10;
	}
	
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
    
    public final void setDuration(int duration)
    {
		this.duration = duration;
	}
	
	public final int getDuration()
	{
		return duration;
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
