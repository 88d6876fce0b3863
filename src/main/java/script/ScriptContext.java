/*
 * Runs compiled script functions for one script thread. Each call to execute either checks whether
 * a timed pause has ended or runs instructions of the current function. It keeps running until the
 * code ends, a pause changes the mode, or the running flag is cleared. Each instruction is its own
 * byte array: an opcode, then operands, each a kind byte plus its data. readFirstOperand and
 * readSecondOperand decode the operands, resolveFirst and resolveSecond copy their current values
 * into sourceOperand and targetOperand, and storeFirst writes targetOperand back to the place the
 * first operand names. Locals and saved call records share the slots array, while globals live in
 * ScriptManager.scripts; a separate Vector holds pushed values that the public pop methods read
 * back last-in, first-out.
 */
package script;

import game.MapCanvas;
import java.util.Vector;

/**
 * The mode field is 1 while a timed pause is pending, 2 while instructions run and 3 when idle.
 * Mode 2 is set by enterMethod, by opcode 38, by a nested return or by an elapsed pause. Any other
 * value makes execute return at once. callByNameSync blocks its own thread until another thread's
 * execute reaches a return.
 */
public final class ScriptContext {
    /**
     * Receives opcode 30 commands whose name has no underscore, with this context as the first
     * argument. It stays null after the no-argument constructor, which also leaves slots
     * unallocated until initialize runs.
     */
    private CommandHandler host;
    // 默认局部变量数量
    private int stackCapacity;
    // 初始化为3备用
    private int mode;
    // 暂停的起始时间, 用于计算时间是否到, 以决定mode的改变
    private long startTime;
    // 暂停的时间
    private int timeout;
    // 当前类号
    public int currentClass;
    // 在 ScriptManager.contexts 中的槽位
    private int slot;
    // 栈
    private LazyString[] slots;
    // 标记栈顶
    public int stackTop;
    // 执行代码的类
    public int codeClass;
    // 执行代码的方法
    public int codeMethod;
    // 标记程序处
    public int programCounter;
    // 代码长度
    private int codeLength;
    // 方法调用深度
    private int callDepth;
    // 栈帧深度
    private int frameSize;
    // 一个临时的值对象
    private LazyString tempA = new LazyString();
    // 一个临时的值对象
    private LazyString tempB = new LazyString();
    // 返回值
    private LazyString result = new LazyString();
    // 当前方法的封装类型
    private ScriptFunction currentCode;
    // 字节码
    private byte[] code;
    // 字节码偏移量
    private int codeOffset;
    // 第一操作数的值
    private LazyString sourceOperand = new LazyString();
    // 第二操作数的值, 也是写回第一操作数的结果
    private LazyString targetOperand = new LazyString();
    // 第一个操作项对象
    private OperandSpec firstOperand = new OperandSpec(this);
    // 第二个操作项对象
    private OperandSpec secondOperand = new OperandSpec(this);
    // 第三个操作项对象
    private OperandSpec thirdOperand = new OperandSpec(this);
    // running 线程
    private boolean running;
    // paused 线程
    private boolean paused;
    // 记录同步调用的方法位置
    int savedClass, savedMethod, savedPc;
    // 是否有调用线程在等待方法返回
    boolean waiting;
    // 等待同步调用返回所用的锁
    Object lock = new Object();
    // 一个数值栈
    private Vector valueStack;

    public ScriptContext() {
        // This form sets stackCapacity to 100 but neither allocates slots nor sets mode. mode
        // therefore stays 0, which matches no case in execute, so nothing runs until initialize is
        // called.
        this.host = null;
        this.stackCapacity = 100;
        this.currentClass = 0;
        this.tempA = new LazyString();
        this.tempB = new LazyString();
        this.result = new LazyString();
        this.sourceOperand = new LazyString();
        this.targetOperand = new LazyString();
        this.firstOperand = new OperandSpec(this);
        this.secondOperand = new OperandSpec(this);
        this.thirdOperand = new OperandSpec(this);
        this.lock = new Object();
        this.valueStack = new Vector();
    }

    public ScriptContext(CommandHandler host) {
        // Chaining to the no-argument constructor first makes sure stackCapacity is set before
        // initialize sizes the slots array from it.
        this();
        this.host = host;
        initialize();
        System.out.print("");
    }

    /**
     * 设置线程是否执行
     *
     * @param running 如果为true则线程执行
     */
    public final void setRunning(boolean running) {
        // Clearing the flag ends the instruction loop in execute after the current instruction
        // finishes. Mode and programCounter are left alone, so setting the flag true again lets a
        // later execute call continue from the same place.
        this.running = running;
    }

    /**
     * 设置槽位
     */
    public final void setSlot(int slot) {
        // Only stored here and returned by getSlot; no other code in this class reads it.
        this.slot = slot;
    }

    /**
     * 获取槽位
     */
    public final int getSlot() {
        return this.slot;
    }

    /**
     * 执行代码
     *
     */
    public final void execute() {
        // Only modes 1 and 2 do work: 1 checks the pause timer, 2 runs instructions, and 3 or any
        // other value returns without doing anything.
        switch (mode) {
            case 1: {
                // The pause ends strictly after timeout milliseconds. With startTime 1000 and
                // timeout 500, a check at 1500 still waits and a check at 1501 switches to mode 2.
                // Instructions resume on the next execute call, not this one, because this case
                // then breaks.
                if (MapCanvas.currentTimeMillis() - startTime > timeout) {
                    mode = 2;
                }
                break;
            }
            case 2: {
                paused = false;
                // Running and mode are tested again before every instruction, so a pause (opcode
                // 31), the end of the code or setRunning(false) stops the loop. Calls and returns
                // keep mode 2 and carry on in the new function within the same execute call.
                while (running && mode == 2) {
                    if (programCounter < codeLength) {
                        // Each instruction is a separate byte array and codeOffset restarts at 0.
                        // An opcode that ignores some of its bytes therefore cannot misalign the
                        // next instruction.
                        code = this.currentCode.code[programCounter];
                        codeOffset = 0;
                        // The first byte is always the opcode; each case then reads exactly the
                        // operands it needs, in order, from codeOffset onward.
                        byte opcode = readByte();
                        switch (opcode) {
                            // Opcode 0 assigns: the second operand's value is copied into the
                            // first operand's location. The first operand is only decoded and
                            // never resolved, so its old value plays no part.
                            case 0: { // 赋值
                                readFirstOperand();
                                readSecondOperand();
                                resolveSecond();
                                storeFirst();
                                break;
                            }
                            // Adds the second operand into the first. If either value has state 2,
                            // the text forms are joined first-then-second; otherwise the int
                            // fields are summed, so first 7 and second 5 store 12.
                            case 1: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.state == 2) {
                                    targetOperand.textValue = sourceOperand.toText() + targetOperand.toText();
                                } else if (targetOperand.state == 2) {
                                    targetOperand.textValue = sourceOperand.toText() + targetOperand.toText();
                                } else {
                                    targetOperand.intValue += sourceOperand.intValue;
                                }
                                storeFirst();
                                break;
                            }
                            // Stores first minus second into the first operand, so first 10 and
                            // second 3 store 7. The order matters because sourceOperand holds the
                            // first operand's value and targetOperand holds the second's.
                            case 2: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue - targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Multiplies the two int fields. Java int overflow wraps, so 65536
                            // times 65536 stores 0.
                            case 3: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue *= sourceOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Integer division of first by second truncates toward zero, so -7 and
                            // 2 store -3. A second value of 0 throws ArithmeticException, which
                            // nothing in execute catches.
                            case 4: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue / targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // The remainder takes the sign of the first operand, so -7 and 2 store
                            // -1. A zero second value throws as division does.
                            case 5: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue % targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Jumps to the first operand's value; kind 19 resolves to its decoded
                            // target. The target is reduced by one because the ++programCounter
                            // after the switch runs for every opcode: jumping to 5 sets 4, and the
                            // next instruction fetched is 5.
                            case 19: {
                                readFirstOperand();
                                resolveFirst();
                                programCounter = sourceOperand.intValue;
                                --programCounter;
                                break;
                            }
                            // Opcodes 7, 8 and 9 work in place on the first operand. Pointing
                            // secondOperand at the same OperandSpec lets resolveSecond load the
                            // first operand's value into targetOperand, which storeFirst then
                            // writes back.
                            case 7: {
                                readFirstOperand();
                                secondOperand = firstOperand;
                                resolveSecond();
                                // A fresh OperandSpec is put back so that later readSecondOperand
                                // calls do not overwrite the first operand's spec through the
                                // shared reference.
                                secondOperand = new OperandSpec(this);
                                // Bitwise complement, so 5 becomes -6.
                                targetOperand.intValue = ~targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            case 8: {
                                readFirstOperand();
                                secondOperand = firstOperand;
                                resolveSecond();
                                secondOperand = new OperandSpec(this);
                                // Adds one; 2147483647 wraps to -2147483648. State is left as the
                                // operand had it.
                                ++targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            case 9: {
                                readFirstOperand();
                                secondOperand = firstOperand;
                                resolveSecond();
                                secondOperand = new OperandSpec(this);
                                // Subtracts one; -2147483648 wraps to 2147483647.
                                --targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Bitwise AND of first and second stored into first: 12 and 10 give 8.
                            case 10: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue & targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Bitwise OR: 12 and 10 give 14.
                            case 11: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue | targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Bitwise XOR: 12 and 10 give 6.
                            case 12: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue ^ targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Complements the first operand's value into itself and forces state
                            // 0, so the result always reads as an integer. Unlike opcode 7, it
                            // loads through resolveFirst, which skips loading when checkFirstKey
                            // returns true.
                            case 13: {
                                readFirstOperand();
                                resolveFirst();
                                targetOperand.intValue = ~sourceOperand.intValue;
                                targetOperand.state = 0;
                                storeFirst();
                                break;
                            }
                            // Left shift of first by second. Java uses only the low five bits of
                            // the count, so 1 shifted by 3 gives 8 and a count of 33 acts as 1.
                            case 14: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue << targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Arithmetic right shift keeps the sign, so -16 shifted by 2 gives -4.
                            case 15: {
                                readFirstOperand();
                                readSecondOperand();
                                resolveFirst();
                                resolveSecond();
                                targetOperand.intValue = sourceOperand.intValue >> targetOperand.intValue;
                                storeFirst();
                                break;
                            }
                            // Reads no operands and just moves on to the next instruction.
                            case 18: {
                                break;
                            }
                            // Opcodes 20 to 25 compare the int fields of the first and second
                            // operands and jump to the third operand's target when the test holds.
                            // In order, the tests are equal, not equal, greater, less,
                            // greater-or-equal and less-or-equal. Text values compare only by
                            // their int fields.
                            case 20: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue == targetOperand.intValue) {
                                    // As with opcode 19, the target is stored minus one to offset
                                    // the loop's increment. The target is only refreshed when the
                                    // third kind byte is 19; any other kind keeps the previous
                                    // jump.
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            case 21: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue != targetOperand.intValue) {
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            case 22: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue > targetOperand.intValue) {
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            case 23: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue < targetOperand.intValue) {
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            case 24: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue >= targetOperand.intValue) {
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            case 25: {
                                readFirstOperand();
                                readSecondOperand();
                                readThirdOperand();
                                resolveFirst();
                                resolveSecond();
                                if (sourceOperand.intValue <= targetOperand.intValue) {
                                    programCounter = thirdOperand.jump;
                                    --programCounter;
                                }
                                break;
                            }
                            // Pushes a copy because sourceOperand is overwritten by the next
                            // resolveFirst, which would otherwise change every stacked entry
                            // sharing that object.
                            case 26: {
                                readFirstOperand();
                                resolveFirst();
                                LazyString copy = new LazyString();
                                copy.state = sourceOperand.state;
                                copy.intValue = sourceOperand.intValue;
                                copy.counterValue = sourceOperand.counterValue;
                                copy.textValue = sourceOperand.textValue;
                                valueStack.addElement(copy);
                                break;
                            }
                            // Pops into the first operand's location. On an empty Vector, popValue
                            // calls elementAt(-1), which throws ArrayIndexOutOfBoundsException.
                            case 27: {
                                readFirstOperand();
                                targetOperand = popValue();
                                storeFirst();
                                break;
                            }
                            // Calls a function of currentClass by the index decoded from a kind 12
                            // first operand. enterMethod leaves programCounter at 0, so the
                            // decrement here plus the loop's increment starts the callee at
                            // instruction 0.
                            case 28: {
                                readFirstOperand();
                                enterMethod(firstOperand.methodIndex);
                                --programCounter;
                                break;
                            }
                            // returnFromMethod sets programCounter to the saved call position plus
                            // one; with this decrement and the loop's increment, execution resumes
                            // right after the calling instruction. At the outermost level it sets
                            // mode 3 and programCounter 0, so the loop stops with programCounter
                            // back at 0.
                            case 29: {
                                returnFromMethod();
                                --programCounter;
                                break;
                            }
                            // These opcodes are accepted and skipped, as 18 is.
                            case 6:
                            case 16:
                            case 17:
                            case 32:
                                break;
                            // Opcode 38 calls a function of another script by name. The kind 10
                            // first operand supplies the imported script name and the function
                            // name, which ScriptManager resolves again on each execution.
                            case 38: {
                                readFirstOperand();
                                String script = firstOperand.scriptName;
                                String fun = firstOperand.functionName;
                                // Same return record as enterMethod uses: three slots above the
                                // caller's frame hold class, method and programCounter. They are
                                // saved only when a function is already active, so the outermost
                                // call leaves no record.
                                if (callDepth > 0) {
                                    stackTop += 3;
                                    slots[stackTop].intValue = codeClass;
                                    slots[stackTop - 1].intValue = codeMethod;
                                    slots[stackTop - 2].intValue = programCounter;
                                }
                                // The callee's script becomes codeClass, which picks the symbol
                                // and import tables used for decoding. currentClass is left as it
                                // was, so kind 6 and 7 globals and later enterMethod calls still
                                // use the earlier script.
                                int scriptIndex = ScriptManager.findScript(script);
                                int functionIndex = ScriptManager.scripts[scriptIndex].indexOfFunction(fun);
                                currentCode = ScriptManager.scripts[scriptIndex].functions[functionIndex];
                                // Reserves the callee's frame above the return record. With
                                // stackTop 10, callDepth 1 and frame size 5, the record fills
                                // slots 11 to 13 and stackTop ends at 18.
                                stackTop += currentCode.frameSize;
                                codeClass = scriptIndex;
                                frameSize = currentCode.frameSize;
                                ++callDepth;
                                codeClass = scriptIndex;
                                codeMethod = functionIndex;
                                programCounter = 0;
                                codeLength = ScriptManager.scripts[scriptIndex].functions[functionIndex].code.length;
                                // Keeps mode 2; the decrement cancels the loop's increment, so the
                                // callee starts at instruction 0 in this same execute call.
                                mode = 2;
                                --programCounter;
                                break;
                            }
                            // Opcode 30 runs a named command taken from the symbol table through a
                            // kind 18 first operand.
                            case 30: {
                                readFirstOperand();
                                String category = null;
                                int index;
                                // The name is split at its first underscore, so "a_b_c" goes to
                                // ScriptManager.dispatch with category "a" and command "b_c". A
                                // name without an underscore goes whole to host, and a leading
                                // underscore gives an empty category.
                                if ((index = firstOperand.command.indexOf("_")) == -1) {
                                    host.handle(this, firstOperand.command);
                                } else {
                                    category = firstOperand.command.substring(0, index);
                                    String command = firstOperand.command.substring(index + 1, firstOperand.command.length());
                                    ScriptManager.getInstance().dispatch(this, category, command);
                                }
                                break;
                            }
                            // Opcode 31 pauses for the first operand's value in milliseconds. Mode
                            // 1 ends the loop after this instruction, and programCounter is still
                            // incremented, so execution resumes at the next instruction once
                            // execute finds the time has passed.
                            case 31: {
                                readFirstOperand();
                                resolveFirst();
                                int delayedTime = sourceOperand.intValue;
                                this.mode = 1;
                                this.startTime = MapCanvas.currentTimeMillis();
                                this.timeout = delayedTime;
                                break;
                            }
                            // Unknown opcodes only print a message; execution goes on with the
                            // next instruction.
                            default: {
                                System.out.println("没有此命令");
                                break;
                            }
                        }
                        ++programCounter;
                    } else {
                        // Running past the last instruction sets mode 3 and ends the loop;
                        // programCounter, stackTop and callDepth are left as they are.
                        mode = 3;
                    }
                }
                break;
            }
        }
    }

    /**
     * 读取一个byte
     */
    private byte readByte() {
        // Returns the next byte of the current instruction and advances codeOffset. Reading past
        // the end throws ArrayIndexOutOfBoundsException.
        byte value = code[codeOffset];
        ++codeOffset;
        return value;
    }

    /**
     * 读取一个int
     */
    private int readInt() {
        // Reads big-endian, so bytes 0x00, 0x00, 0x01, 0x02 give 258. Masking each byte with 0xFF
        // stops sign extension: 0xFF in the low byte adds 255, not -1.
        byte b0 = code[codeOffset];
        byte b1 = code[codeOffset + 1];
        byte b2 = code[codeOffset + 2];
        byte b3 = code[codeOffset + 3];
        codeOffset += 4;
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | b3 & 0xFF;
    }

    /**
     * 初始化ScriptContext对象
     */
    public final void initialize() {
        // Allocates stackCapacity fresh LazyString slots (100 by default), discarding earlier
        // locals and call records. stackTop and valueStack are not reset here.
        this.slots = new LazyString[stackCapacity];
        for(int i = 0; i < stackCapacity; ++i) {
            slots[i] = new LazyString();
        }
        // Mode 3 keeps execute idle until enterMethod, through opcode 28 or the callByName
        // methods, or opcode 38 sets mode 2.
        mode = 3;
        callDepth = 0;
        running = true;
    }

    /**
     * 处理第二操作数
     */
    private void resolveSecond() {
        // Loads the second operand's current value into targetOperand by copying all four fields.
        // Copying rather than sharing means arithmetic on targetOperand changes the variable only
        // when storeFirst writes it back. Kinds 12 and 13, and kinds with no case, leave
        // targetOperand as it was.
        switch (secondOperand.kind) {
            case 1: {
                this.targetOperand.state = 0;
                this.targetOperand.intValue = secondOperand.literal;
                break;
            }
            // Kind 2 gives state 1 with counterValue 0; intValue and textValue keep whatever they
            // held.
            case 2: {
                this.targetOperand.state = 1;
                this.targetOperand.counterValue = 0;
                break;
            }
            case 3: {
                this.targetOperand.state = 2;
                this.targetOperand.textValue = this.secondOperand.text;
                break;
            }
            // Kind 6 reads a global of the script at currentClass, not codeClass.
            case 6: {
                targetOperand.state = ScriptManager.scripts[currentClass].variables[secondOperand.globalIndex].state;
                targetOperand.intValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalIndex].intValue;
                targetOperand.counterValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalIndex].counterValue;
                targetOperand.textValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalIndex].textValue;
                break;
            }
            // Kind 4 indexes slots directly. Kind 5 does the same with localOffset, which already
            // includes the runtime offset added at decode time.
            case 4: {
                targetOperand.state = slots[secondOperand.localIndex].state;
                targetOperand.intValue = slots[secondOperand.localIndex].intValue;
                targetOperand.counterValue = slots[secondOperand.localIndex].counterValue;
                targetOperand.textValue = slots[secondOperand.localIndex].textValue;
                break;
            }
            case 5: {
                targetOperand.state = slots[secondOperand.localOffset].state;
                targetOperand.intValue = slots[secondOperand.localOffset].intValue;
                targetOperand.counterValue = slots[secondOperand.localOffset].counterValue;
                targetOperand.textValue = slots[secondOperand.localOffset].textValue;
                break;
            }
            case 7: {
                targetOperand.state = ScriptManager.scripts[currentClass].variables[secondOperand.globalOffset].state;
                targetOperand.intValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalOffset].intValue;
                targetOperand.counterValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalOffset].counterValue;
                targetOperand.textValue = ScriptManager.scripts[currentClass].variables[secondOperand.globalOffset].textValue;
                break;
            }
            // Kinds 8 and 20 count down from stackTop, so depth 0 is the top slot. Kind 9 does the
            // same with a depth that already includes its decoded offset.
            case 8:
            case 20: {
                targetOperand.state = slots[stackTop - secondOperand.stackDepth].state;
                targetOperand.intValue = slots[stackTop - secondOperand.stackDepth].intValue;
                targetOperand.counterValue = slots[stackTop - secondOperand.stackDepth].counterValue;
                targetOperand.textValue = slots[stackTop - secondOperand.stackDepth].textValue;
                break;
            }
            case 9: {
                targetOperand.state = slots[stackTop - secondOperand.stackDepthOffset].state;
                targetOperand.intValue = slots[stackTop - secondOperand.stackDepthOffset].intValue;
                targetOperand.counterValue = slots[stackTop - secondOperand.stackDepthOffset].counterValue;
                targetOperand.textValue = slots[stackTop - secondOperand.stackDepthOffset].textValue;
                break;
            }
            // Kinds 10 and 11 look the variable up by script name and variable name on every
            // access, through findScript and indexOfVariable.
            case 10: {
                int scriptIndex = ScriptManager.findScript(secondOperand.scriptName);
                int variableIndex = ScriptManager.scripts[scriptIndex].indexOfVariable(secondOperand.functionName);
                targetOperand.state = ScriptManager.scripts[scriptIndex].variables[variableIndex].state;
                targetOperand.intValue = ScriptManager.scripts[scriptIndex].variables[variableIndex].intValue;
                targetOperand.counterValue = ScriptManager.scripts[scriptIndex].variables[variableIndex].counterValue;
                targetOperand.textValue = ScriptManager.scripts[scriptIndex].variables[variableIndex].textValue;
                break;
            }
            case 11: {
                int classIndex = ScriptManager.findScript(secondOperand.scriptName);
                int variableIndex = ScriptManager.scripts[classIndex].indexOfVariable(secondOperand.functionName);
                targetOperand.state = ScriptManager.scripts[classIndex].variables[variableIndex].state;
                targetOperand.intValue = ScriptManager.scripts[classIndex].variables[variableIndex].intValue;
                targetOperand.counterValue = ScriptManager.scripts[classIndex].variables[variableIndex].counterValue;
                targetOperand.textValue = ScriptManager.scripts[classIndex].variables[variableIndex].textValue;
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                break;
            }
            // Kinds 15, 16 and 17 read the two scratch values and the result value; the setResult
            // methods write the result value.
            case 15: {
                targetOperand.state = tempA.state;
                targetOperand.intValue = tempA.intValue;
                targetOperand.counterValue = tempA.counterValue;
                targetOperand.textValue = tempA.textValue;
                break;
            }
            case 16: {
                targetOperand.state = tempB.state;
                targetOperand.intValue = tempB.intValue;
                targetOperand.counterValue = tempB.counterValue;
                targetOperand.textValue = tempB.textValue;
                break;
            }
            case 17: {
                targetOperand.state = result.state;
                targetOperand.intValue = result.intValue;
                targetOperand.counterValue = result.counterValue;
                targetOperand.textValue = result.textValue;
                break;
            }
        }
    }

    /**
     * 处理第一操作数
     */
    private void resolveFirst() {
        // When MapCanvas.checkFirstKey() returns true, this returns without loading anything, and
        // the operation uses whatever sourceOperand held from the previous instruction.
        if (MapCanvas.checkFirstKey()) {
            return;
        }
        // Loads the first operand into sourceOperand the same way resolveSecond loads the second.
        // Kind 19 also gives its jump target as an integer, for opcode 19. Unknown kinds print a
        // message and leave sourceOperand unchanged.
        switch (firstOperand.kind) {
            case 1: {
                this.sourceOperand.state = 0;
                this.sourceOperand.intValue = this.firstOperand.literal;
                break;
            }
            case 2: {
                this.sourceOperand.state = 1;
                this.sourceOperand.counterValue = 0;
                break;
            }
            case 3: {
                this.sourceOperand.state = 2;
                this.sourceOperand.textValue = this.firstOperand.text;
                break;
            }
            case 6: {
                sourceOperand.state = ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].state;
                sourceOperand.intValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].intValue;
                sourceOperand.counterValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].counterValue;
                sourceOperand.textValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].textValue;
                break;
            }
            case 4: {
                sourceOperand.state = slots[firstOperand.localIndex].state;
                sourceOperand.intValue = slots[firstOperand.localIndex].intValue;
                sourceOperand.counterValue = slots[firstOperand.localIndex].counterValue;
                sourceOperand.textValue = slots[firstOperand.localIndex].textValue;
                break;
            }
            case 5: {
                sourceOperand.state = slots[firstOperand.localOffset].state;
                sourceOperand.intValue = slots[firstOperand.localOffset].intValue;
                sourceOperand.counterValue = slots[firstOperand.localOffset].counterValue;
                sourceOperand.textValue = slots[firstOperand.localOffset].textValue;
                break;
            }
            case 7: {
                sourceOperand.state = ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].state;
                sourceOperand.intValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].intValue;
                sourceOperand.counterValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].counterValue;
                sourceOperand.textValue = ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].textValue;
                break;
            }
            case 8:
            case 20: {
                sourceOperand.state = slots[stackTop - firstOperand.stackDepth].state;
                sourceOperand.intValue = slots[stackTop - firstOperand.stackDepth].intValue;
                sourceOperand.counterValue = slots[stackTop - firstOperand.stackDepth].counterValue;
                sourceOperand.textValue = slots[stackTop - firstOperand.stackDepth].textValue;
                break;
            }
            case 9: {
                sourceOperand.state = slots[stackTop - firstOperand.stackDepthOffset].state;
                sourceOperand.intValue = slots[stackTop - firstOperand.stackDepthOffset].intValue;
                sourceOperand.counterValue = slots[stackTop - firstOperand.stackDepthOffset].counterValue;
                sourceOperand.textValue = slots[stackTop - firstOperand.stackDepthOffset].textValue;
                break;
            }
            case 10: {
                int classIndex = ScriptManager.findScript(firstOperand.scriptName);
                int variableIndex = ScriptManager.scripts[classIndex].indexOfVariable(firstOperand.functionName);
                sourceOperand.state = ScriptManager.scripts[classIndex].variables[variableIndex].state;
                sourceOperand.intValue = ScriptManager.scripts[classIndex].variables[variableIndex].intValue;
                sourceOperand.counterValue = ScriptManager.scripts[classIndex].variables[variableIndex].counterValue;
                sourceOperand.textValue = ScriptManager.scripts[classIndex].variables[variableIndex].textValue;
                break;
            }
            case 11: {
                int classIndex = ScriptManager.findScript(firstOperand.scriptName);
                int variableIndex = ScriptManager.scripts[classIndex].indexOfVariable(firstOperand.functionName);
                sourceOperand.state = ScriptManager.scripts[classIndex].variables[variableIndex].state;
                sourceOperand.intValue = ScriptManager.scripts[classIndex].variables[variableIndex].intValue;
                sourceOperand.counterValue = ScriptManager.scripts[classIndex].variables[variableIndex].counterValue;
                sourceOperand.textValue = ScriptManager.scripts[classIndex].variables[variableIndex].textValue;
                break;
            }
            case 12: {
                break;
            }
            case 13: {
                break;
            }
            case 15: {
                sourceOperand.state = tempA.state;
                sourceOperand.intValue = tempA.intValue;
                sourceOperand.counterValue = tempA.counterValue;
                sourceOperand.textValue = tempA.textValue;
                break;
            }
            case 16: {
                sourceOperand.state = tempB.state;
                sourceOperand.intValue = tempB.intValue;
                sourceOperand.counterValue = tempB.counterValue;
                sourceOperand.textValue = tempB.textValue;
                break;
            }
            case 17: {
                sourceOperand.state = result.state;
                sourceOperand.intValue = result.intValue;
                sourceOperand.counterValue = result.counterValue;
                sourceOperand.textValue = result.textValue;
                break;
            }
            case 19: {
                sourceOperand.state = 0;
                sourceOperand.intValue = firstOperand.jump;
                break;
            }
            default: {
                System.out.println("createVarFirst()" + firstOperand.kind);
                break;
            }
        }
    }

    /**
     * 将第二操作数的值写入到第一操作数对应的存储区中
     */
    private void storeFirst() {
        // Copies the four fields into the location the first operand names, so the destination
        // never shares the targetOperand object. Only locations that can hold a value are handled;
        // literals, text constants and other kinds print a message and store nothing.
        switch (firstOperand.kind) {
            case 6: {
                ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].state = targetOperand.state;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].intValue = targetOperand.intValue;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].counterValue = targetOperand.counterValue;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalIndex].textValue = targetOperand.textValue;
                break;
            }
            case 4: {
                slots[firstOperand.localIndex].state = targetOperand.state;
                slots[firstOperand.localIndex].intValue = targetOperand.intValue;
                slots[firstOperand.localIndex].counterValue = targetOperand.counterValue;
                slots[firstOperand.localIndex].textValue = targetOperand.textValue;
                break;
            }
            case 5: {
                slots[firstOperand.localOffset].state = targetOperand.state;
                slots[firstOperand.localOffset].intValue = targetOperand.intValue;
                slots[firstOperand.localOffset].counterValue = targetOperand.counterValue;
                slots[firstOperand.localOffset].textValue = targetOperand.textValue;
                break;
            }
            case 7: {
                ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].state = targetOperand.state;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].intValue = targetOperand.intValue;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].counterValue = targetOperand.counterValue;
                ScriptManager.scripts[currentClass].variables[firstOperand.globalOffset].textValue = targetOperand.textValue;
                break;
            }
            case 8:
            case 20: {
                slots[stackTop - firstOperand.stackDepth].state = targetOperand.state;
                slots[stackTop - firstOperand.stackDepth].intValue = targetOperand.intValue;
                slots[stackTop - firstOperand.stackDepth].counterValue = targetOperand.counterValue;
                slots[stackTop - firstOperand.stackDepth].textValue = targetOperand.textValue;
                break;
            }
            case 9: {
                slots[stackTop - firstOperand.stackDepthOffset].state = targetOperand.state;
                slots[stackTop - firstOperand.stackDepthOffset].intValue = targetOperand.intValue;
                slots[stackTop - firstOperand.stackDepthOffset].counterValue = targetOperand.counterValue;
                slots[stackTop - firstOperand.stackDepthOffset].textValue = targetOperand.textValue;
                break;
            }
            // The target variable is found by name again on every store, as on every read.
            case 10: {
                int scriptIndex = ScriptManager.findScript(firstOperand.scriptName);
                int index = ScriptManager.scripts[scriptIndex].indexOfVariable(firstOperand.functionName);
                ScriptManager.scripts[scriptIndex].variables[index].state = targetOperand.state;
                ScriptManager.scripts[scriptIndex].variables[index].intValue = targetOperand.intValue;
                ScriptManager.scripts[scriptIndex].variables[index].counterValue = targetOperand.counterValue;
                ScriptManager.scripts[scriptIndex].variables[index].textValue = targetOperand.textValue;
                break;
            }
            case 11: {
                int scriptIndex = ScriptManager.findScript(firstOperand.scriptName);
                int variableIndex = ScriptManager.scripts[scriptIndex].indexOfVariable(firstOperand.functionName);
                ScriptManager.scripts[scriptIndex].variables[variableIndex].state = targetOperand.state;
                ScriptManager.scripts[scriptIndex].variables[variableIndex].intValue = targetOperand.intValue;
                ScriptManager.scripts[scriptIndex].variables[variableIndex].counterValue = targetOperand.counterValue;
                ScriptManager.scripts[scriptIndex].variables[variableIndex].textValue = targetOperand.textValue;
                break;
            }
            case 15: {
                tempA.state = targetOperand.state;
                tempA.intValue = targetOperand.intValue;
                tempA.counterValue = targetOperand.counterValue;
                tempA.textValue = targetOperand.textValue;
                break;
            }
            case 16: {
                tempB.state = targetOperand.state;
                tempB.intValue = targetOperand.intValue;
                tempB.counterValue = targetOperand.counterValue;
                tempB.textValue = targetOperand.textValue;
                break;
            }
            case 17: {
                result.state = targetOperand.state;
                result.intValue = targetOperand.intValue;
                result.counterValue = targetOperand.counterValue;
                result.textValue = targetOperand.textValue;
                break;
            }
            default: {
                System.out.println("moveVarSecondToVarFirst()" + firstOperand.kind);
                break;
            }
        }
    }

    /**
     * 读取第一操作数
     */
    private void readFirstOperand() {
        // Reads the kind byte and then only the data that kind carries, so the bytes consumed vary
        // by kind. OperandSpec fields that this kind does not use keep their earlier values.
        this.firstOperand.kind = readByte();
        switch (firstOperand.kind) {
            case 1: {
                this.firstOperand.literal = this.readInt();
                break;
            }
            case 2: {
                break;
            }
            // Text constants and command names are indexes into the symbol table of codeClass, the
            // script whose code is running.
            case 3: {
                int stringIndex = this.readInt();
                this.firstOperand.text = ScriptManager.scripts[this.codeClass].symbols[stringIndex];
                break;
            }
            case 6: {
                this.firstOperand.globalIndex = this.readInt();
                break;
            }
            case 4: {
                this.firstOperand.localIndex = this.readInt();
                break;
            }
            // Kinds 5, 7 and 9 hold a base followed by a nested value from readOperandValue, and
            // the two are added now: base 3 followed by a literal 2 gives index 5. The offset is
            // read at decode time, so the index is fixed before the instruction's operation runs.
            case 5: {
                this.firstOperand.localOffset = this.readInt();
                this.firstOperand.localOffset += this.readOperandValue();
                break;
            }
            case 7: {
                firstOperand.globalOffset = this.readInt();
                firstOperand.globalOffset += this.readOperandValue();
                break;
            }
            case 8:
            case 20: {
                this.firstOperand.stackDepth = this.readInt();
                break;
            }
            case 9: {
                this.firstOperand.stackDepthOffset = this.readInt();
                this.firstOperand.stackDepthOffset += this.readOperandValue();
                break;
            }
            // Kind 10: an import index gives the script name, one byte is skipped, then a symbol
            // index gives the variable or function name.
            case 10: {
                int scriptNameIndex = this.readInt();
                this.firstOperand.scriptName = ScriptManager.scripts[this.codeClass].imports[scriptNameIndex];
                this.readByte();
                int functionNameIndex = this.readInt();
                this.firstOperand.functionName = ScriptManager.scripts[this.codeClass].symbols[functionNameIndex];
                break;
            }
            // Kind 11 takes the script name from symbols rather than imports, skips a byte and an
            // int, and stores a nested value in globalOffset.
            case 11: {
                int scriptNameIndex = this.readInt();
                this.firstOperand.scriptName = ScriptManager.scripts[this.codeClass].symbols[scriptNameIndex];
                this.readByte();
                this.readInt();
                this.firstOperand.globalOffset = this.readOperandValue();
                break;
            }
            case 12: {
                this.firstOperand.methodIndex = this.readInt();
                break;
            }
            case 15: {
                break;
            }
            case 16: {
                break;
            }
            case 17: {
                break;
            }
            case 19: {
                this.firstOperand.jump = this.readInt();
                break;
            }
            case 18: {
                int stringIndex = this.readInt();
                this.firstOperand.command = ScriptManager.scripts[this.codeClass].symbols[stringIndex];
                break;
            }
            // Unknown kinds print a message and read no further bytes.
            default: {
                System.out.println("OPFIRST TYPE UNKONW");
                break;
            }
        }
    }

    /**
     * 读取第二操作数
     */
    private void readSecondOperand() {
        // Same layout as readFirstOperand, written into secondOperand; opcodes 7 to 9 briefly
        // alias this field to firstOperand.
        this.secondOperand.kind = this.readByte();
        switch (secondOperand.kind) {
            case 1: {
                this.secondOperand.literal = this.readInt();
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                int stringIndex = this.readInt();
                this.secondOperand.text = ScriptManager.scripts[this.codeClass].symbols[stringIndex];
                break;
            }
            case 6: {
                this.secondOperand.globalIndex = this.readInt();
                break;
            }
            case 4: {
                this.secondOperand.localIndex = this.readInt();
                break;
            }
            case 5: {
                this.secondOperand.localOffset = this.readInt();
                this.secondOperand.localOffset += this.readOperandValue();
                break;
            }
            case 7: {
                this.secondOperand.globalOffset = this.readInt();
                this.secondOperand.globalOffset += this.readOperandValue();
                break;
            }
            case 8:
            case 20: {
                secondOperand.stackDepth = this.readInt();
                break;
            }
            case 9: {
                this.secondOperand.stackDepthOffset = this.readInt();
                this.secondOperand.stackDepthOffset += this.readOperandValue();
                break;
            }
            case 10: {
                int scriptNameIndex = this.readInt();
                this.secondOperand.scriptName = ScriptManager.scripts[this.codeClass].imports[scriptNameIndex];
                this.readByte();
                int functionNameIndex = this.readInt();
                this.secondOperand.functionName = ScriptManager.scripts[this.codeClass].symbols[functionNameIndex];
                break;
            }
            case 11: {
                int scriptNameIndex = this.readInt();
                this.secondOperand.scriptName = ScriptManager.scripts[this.codeClass].symbols[scriptNameIndex];
                this.readByte();
                this.readInt();
                this.secondOperand.globalOffset = this.readOperandValue();
                break;
            }
            case 12: {
                this.secondOperand.methodIndex = this.readInt();
                break;
            }
            case 15: {
                break;
            }
            case 16: {
                break;
            }
            case 17: {
                break;
            }
            case 19: {
                this.secondOperand.jump = this.readInt();
                break;
            }
            case 18: {
                int stringIndex = this.readInt();
                this.secondOperand.command = ScriptManager.scripts[this.codeClass].symbols[stringIndex];
                break;
            }
            default: {
                System.out.println("OPSECOND TYPE UNKONW");
                break;
            }
        }
    }

    /**
     * 读取第三参数
     */
    private void readThirdOperand() {
        // The third operand is only ever a jump target. Any other kind prints a message, reads
        // nothing more and leaves jump at its earlier value.
        thirdOperand.kind = readByte();
        switch (thirdOperand.kind) {
            case 19: {
                thirdOperand.jump = this.readInt();
                break;
            }
            default: {
                System.out.println("OPTHIRD TYPE UNKONW");
                break;
            }
        }
    }

    /**
     * 从当前指令集读取一个数值
     */
    private int readOperandValue() {
        // Decodes a nested value used as an index offset. Kinds 15, 16 and 17 return a stored int
        // without reading more bytes, while every other kind reads a four-byte int first.
        int value = 0;
        byte kind;
        if ((kind = readByte()) == 15) {
            return tempA.intValue;
        }
        if (kind == 16) {
            return tempB.intValue;
        }
        if (kind == 17) {
            return result.intValue;
        }
        int index = readInt();
        // Kind 1 is the literal itself, 4 an absolute slot, 6 a currentClass global and 8 a slot
        // counted down from stackTop. Any other kind gives -1 after its int is consumed, which
        // moves the final index down by one.
        if (kind == 1) {
            value = index;
        } else if (kind == 4) {
            value = this.slots[index].intValue;
        } else if (kind == 6) {
            value = ScriptManager.scripts[this.currentClass].variables[index].intValue;
        } else if (kind == 8) {
            value = this.slots[this.stackTop - index].intValue;
        } else {
            value = -1;
        }
        return value;
    }

    /**
     * 调用当前类中的另一个方法
     *
     * @param functionIndex 方法索引
     */
    private void enterMethod(int functionIndex) {
        // With callDepth 2, stackTop 20, codeClass 1, codeMethod 4 and programCounter 7, slots 23,
        // 22 and 21 receive 1, 4 and 7, and stackTop becomes 23 before the frame is added. The
        // outermost call saves nothing, and returnFromMethod matches this by popping nothing below
        // depth 1.
        if (this.callDepth > 0) {
            this.stackTop += 3;
            this.slots[this.stackTop].intValue = this.codeClass;
            this.slots[this.stackTop - 1].intValue = this.codeMethod;
            this.slots[this.stackTop - 2].intValue = this.programCounter;
        }
        // Always calls into currentClass and sets codeClass to it, so after an opcode 38 call into
        // another script, a later enterMethod decodes with currentClass's tables again.
        this.currentCode = ScriptManager.scripts[currentClass].functions[functionIndex];
        this.stackTop += this.currentCode.frameSize;
        this.frameSize = this.currentCode.frameSize;
        this.codeClass = currentClass;
        ++this.callDepth;
        this.codeMethod = functionIndex;
        // programCounter is set to 0 without the decrement that opcode 28 adds. A call from
        // outside the loop, through callByName, therefore starts at instruction 0 on the next
        // execute.
        this.programCounter = 0;
        this.codeLength = ScriptManager.scripts[currentClass].functions[functionIndex].code.length;
        this.mode = 2;
    }

    /**
     * 按名称调用当前类中的方法, 不等待其返回
     *
     * @param name 方法名
     */
    public final void callByName(String name) {
        // When stackTop exceeds 20, the current frame size and the three record slots are taken
        // off before the call, so the new frame starts lower: stackTop 30 with frameSize 5 drops
        // to 22.
        if (this.stackTop > 20) {
            this.stackTop -= this.frameSize;
            this.stackTop -= 3;
        }
        callByNameSync(name, false);
    }

    /**
     * 去找到方法的索引并调用
     *
     * @param name 方法名
     * @param sync 是否等待方法返回
     */
    public final void callByNameSync(String name, boolean sync) {
        // Searches currentClass's functions by name; the first match wins. An unknown name returns
        // silently and changes no state.
        int functionIndex = 0;
        int result = -1;
        for (functionIndex = 0; functionIndex < ScriptManager.scripts[currentClass].functions.length; functionIndex++) {
            if (ScriptManager.scripts[currentClass].functions[functionIndex].name.equals(name)) {
                result = functionIndex;
                break;
            }
        }
        if (result == -1) {
            return;
        }
        enterMethod(result);
        // With sync true, the caller blocks until returnFromMethod clears waiting, which happens
        // only while another thread keeps calling execute. Calling this on the thread that runs
        // execute would never return. Any return clears the flag, not only the return from this
        // call.
        if (sync) {
            waiting = sync;
            // Recorded after enterMethod, so savedPc is always 0 and savedClass is always
            // currentClass.
            savedClass = codeClass;
            savedMethod = codeMethod;
            savedPc = programCounter;
            synchronized (lock) {
                try {
                    // Waiting in a loop under the lock guards against spurious wakeups. An
                    // interrupt prints the stack trace and returns while waiting may still be
                    // true.
                    while (waiting) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从一个方法返回
     */
    private void returnFromMethod() {
        // Depth is decremented first. Going from 1 to 0 ends the thread with mode 3 and
        // programCounter and codeLength 0, leaving stackTop where it was because the outermost
        // call pushed no record.
        --callDepth;
        if (callDepth < 1) {
            mode = 3;
            programCounter = 0;
            codeLength = 0;
        } else {
            // Undoes enterMethod in reverse: stackTop 28 with frameSize 5 drops to 23, reads the
            // record from 23, 22 and 21, and ends at 20. frameSize is then taken from the caller's
            // function.
            stackTop -= frameSize;
            int scriptIndex = slots[stackTop].intValue;
            int functionIndex = slots[stackTop - 1].intValue;
            int pc = slots[stackTop - 2].intValue;
            stackTop -= 3;
            currentCode = ScriptManager.scripts[scriptIndex].functions[functionIndex];
            frameSize = currentCode.frameSize;
            codeClass = scriptIndex;
            codeMethod = functionIndex;
            // Resumes one past the call instruction; opcode 29's decrement and the loop's
            // increment together keep this value.
            programCounter = pc + 1;
            codeLength = ScriptManager.scripts[scriptIndex].functions[functionIndex].code.length;
            mode = 2;
        }
        // The flag is cleared and notifyAll called while holding the lock, so a thread waiting in
        // callByNameSync sees waiting false when it wakes.
        if (waiting) {
            synchronized (lock) {
                waiting = false;
                lock.notifyAll();
            }
        }
    }

    private LazyString popValue() {
        // Takes the most recently pushed entry; on an empty Vector the index is -1 and elementAt
        // throws ArrayIndexOutOfBoundsException.
        int lastIndex = valueStack.size() - 1;
        LazyString lastValue = (LazyString) valueStack.elementAt(lastIndex);
        valueStack.removeElementAt(lastIndex);
        LazyString copy = new LazyString();
        copy.state = lastValue.state;
        copy.intValue = lastValue.intValue;
        copy.counterValue = lastValue.counterValue;
        copy.textValue = lastValue.textValue;
        return copy;
    }

    public final int popInt() {
        // Values come back in reverse push order: after opcode 26 pushes 3 and then 4, the first
        // popInt returns 4. Each pop also replaces targetOperand with the popped copy.
        targetOperand = popValue();
        return targetOperand.intValue;
    }

    public final boolean popBoolean() {
        targetOperand = popValue();
        // Any nonzero int is true; text values are judged only by their int field.
        if (targetOperand.intValue == 0) {
            return false;
        }
        return true;
    }

    public final String popString() {
        targetOperand = popValue();
        // State 0 gives the decimal int, so 42 becomes "42"; state 1 gives the counter, and any
        // other state returns the stored text unchanged.
        if (targetOperand.state == 0) {
            targetOperand.textValue = targetOperand.intValue + "";
        } else if (targetOperand.state == 1) {
            targetOperand.textValue = targetOperand.counterValue + "";
        }
        return targetOperand.textValue;
    }

    public final void setResultInt(int value) {
        // Sets the value that operand kind 17 and readOperandValue kind 17 read; textValue and
        // counterValue keep their old contents.
        result.state = 0;
        result.intValue = value;
    }

    public final void setResultBoolean(boolean value) {
        result.state = 0;
        // true stores 1 and false stores 0, matching popBoolean's nonzero test.
        if (value) {
            result.intValue = 1;
        } else {
            result.intValue = 0;
        }
    }

    public final void setResultString(String string) {
        // State 2 marks the result as text. intValue keeps its old value, and that is the field
        // conditional jumps and readOperandValue read.
        result.state = 2;
        result.textValue = string;
    }
}
