package script;

/**
 * 一条指令中解码后的一个操作项 (kind 字节及其负载), 由 ScriptContext 读取并解析
 */
final class OperandSpec {
	// 操作项类型 (1 整数, 2 计数器, 3 字符串, 4-9 变量, 10/11 外部变量, 12 方法, 15-17 寄存器, 18 命令, 19 跳转)
	int kind;
	// kind 1: 整数常量
	int literal;
	// kind 3: 字符串常量
	String text;
	// kind 6: 脚本全局变量索引
	int globalIndex;
	// kind 4: 绝对栈槽索引
	int localIndex;
	// kind 5: 绝对栈槽索引 (基址 + 偏移)
	int localOffset;
	// kind 7 / 11: 脚本全局变量索引 (基址 + 偏移)
	int globalOffset;
	// kind 8 / 20: 相对栈顶的深度
	int stackDepth;
	// kind 9: 相对栈顶的深度 (基址 + 偏移)
	int stackDepthOffset;
	// kind 10 / 11: 外部脚本名
	String scriptName;
	// kind 10: 外部脚本中的方法名或变量名
	String functionName;
	// kind 12: 当前脚本中的方法索引
	int methodIndex;
	// kind 19: 跳转目标 (指令索引)
	int jump;
	// kind 18: 宿主命令名
	String command;

	OperandSpec(ScriptContext context) {
	}
}
