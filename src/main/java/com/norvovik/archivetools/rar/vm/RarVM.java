/*
 * parseProgram checks the XOR checksum of the filter code. It then either matches the code to a
 * standard filter by length and CRC, or decodes the bit stream into Instruction objects, with any
 * static data first. execute loads a prepared program's registers, global data and static data
 * into VM memory and runs it. Afterwards it reads the output block's position and size, and the
 * new global size, from fixed offsets in the global area. Memory and registers belong to the
 * instance and are overwritten on each execute.
 */
package com.norvovik.archivetools.rar.vm;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.zip.CRC32;

/**
 * The RAR 3.x filter machine: 256 KiB of memory, eight registers and a small instruction set.
 * The standard filters that the packer emits are recognised by the length and CRC of their code
 * and run natively; any other code is interpreted.
 */
public class RarVM
{
    /**
     * MEMORY_MASK wraps any address into the 256 KiB memory. The 8 KiB global area starts at
     * 0x3C000, and its first 64 bytes are always kept with saved global data.
     */
    static final int MEMORY_SIZE = 0x40000;
    static final int MEMORY_MASK = MEMORY_SIZE - 1;
    static final int GLOBAL_ADDRESS = 0x3C000;
    static final int GLOBAL_SIZE = 0x2000;
    static final int FIXED_GLOBAL_SIZE = 64;
    /**
     * Caps the interpreted instructions per run, so a program that loops fails instead of hanging.
     */
    private static final int MAX_STEPS = 25000000;

    private static final int FLAG_C = 1;
    private static final int FLAG_Z = 2;
    /**
     * FLAG_S is bit 31, the sign of a 32-bit result.
     */
    private static final int FLAG_S = 0x80000000;

    // Per opcode 0-39: operand count, and whether a byte-mode bit follows the opcode.
    private static final String OPERANDS = "2222111112222111111111012221000022222220";
    private static final String BYTE_MODE = "1111001101111000000000011111000000111110";

    /**
     * Opcodes 0-7 come from 4-bit codes and 8-39 from 6-bit codes; 39 matches none of these
     * constants, so run ignores it.
     */
    private static final int MOV = 0, CMP = 1, ADD = 2, SUB = 3, JZ = 4, JNZ = 5, INC = 6, DEC = 7,
            JMP = 8, XOR = 9, AND = 10, OR = 11, TEST = 12, JS = 13, JNS = 14, JB = 15, JBE = 16,
            JA = 17, JAE = 18, PUSH = 19, POP = 20, CALL = 21, RET = 22, NOT = 23, SHL = 24,
            SHR = 25, SAR = 26, NEG = 27, PUSHA = 28, POPA = 29, PUSHF = 30, POPF = 31, MOVZX = 32,
            MOVSX = 33, XCHG = 34, MUL = 35, DIV = 36, ADC = 37, SBB = 38;

    /**
     * Each constant holds the code length in bytes and the CRC32 of the whole code, which
     * parseProgram compares against.
     */
    enum StandardFilter {
        E8(53, 0xad576887), E8E9(57, 0x3cd7e57e), ITANIUM(120, 0x3769893f),
        DELTA(29, 0x0e06077d), RGB(149, 0x1c2c5dc8), AUDIO(216, 0xbc85e701);

        final int length;
        final int crc;

        StandardFilter(int length, int crc) {
            this.length = length;
            this.crc = crc;
        }
    }

    /**
     * A register operand, a memory operand (base register plus value, or value alone when index is
     * -1), or an immediate when both flags are false.
     */
    private static class Operand {
        boolean register;
        boolean memory;
        int index = -1; // register number, -1 for none
        int value;      // immediate value or memory offset
    }

    private static class Instruction {
        int opcode;
        boolean byteMode;
        Operand op1;
        Operand op2;
    }

    /**
     * The four spare bytes let getInt and putInt reach the last masked address without an index
     * error.
     */
    private final byte[] memory = new byte[MEMORY_SIZE + 4];
    /**
     * r[7] is the stack pointer; push and pop mask it into memory.
     */
    private final int[] r = new int[8];
    private int flags;

    /**
     * Reads a variable-length number: 4, 8, 16 or 32 bits after a 2-bit type.
     */
    public static int readNumber(VmBitInputStream in) {
        int data = in.peek16();
        switch (data & 0xc000) {
        // Type 00: the four bits after the type; for example, 0x2400 gives (0x2400 >> 10) & 0xf =
        // 9.
        case 0:
            in.skipBits(6);
            return (data >> 10) & 0xf;
        case 0x4000:
            // Type 01 followed by a zero nibble: an eight-bit value with the upper 24 bits set;
            // for example, 0x05 becomes 0xFFFFFF05.
            if ((data & 0x3c00) == 0) {
                in.skipBits(14);
                return 0xffffff00 | ((data >> 2) & 0xff);
            }
            in.skipBits(10);
            return (data >> 6) & 0xff;
        // Type 10: the next 16 bits; type 11: two 16-bit reads, the first becoming the high half.
        case 0x8000:
            in.skipBits(2);
            return in.read16();
        default:
            in.skipBits(2);
            return in.read16() << 16 | in.read16();
        }
    }

    public static VMPreparedProgram parseProgram(VmBitInputStream in) throws InvalidVmProgramException {
        byte[] code = in.getData();
        int xor = 0;
        // Byte 0 must equal the XOR of all the later bytes; empty code fails as well.
        for (int i = 1; i < code.length; i++) {
            xor ^= code[i];
        }
        if (code.length == 0 || (byte) xor != code[0]) {
            throw new InvalidVmProgramException("VM code checksum mismatch");
        }
        VMPreparedProgram prg = new VMPreparedProgram();
        CRC32 crc = new CRC32();
        crc.update(code, 0, code.length);
        // On a match, the program's instruction list holds just the filter constant and no bits
        // are parsed.
        for (StandardFilter filter : StandardFilter.values()) {
            if (filter.length == code.length && filter.crc == (int) crc.getValue()) {
                prg.getInstructions().add(filter);
                return prg;
            }
        }
        // The checksum byte is skipped before the one-bit static-data flag.
        in.skipBits(8);
        if (in.readBits(1) != 0) {
            // static data follows, its size minus one first
            int size = (int) Math.min((readNumber(in) & 0xffffffffL) + 1, Math.max(0, in.getRemaining()));
            ProgramData staticData = prg.getStaticData();
            staticData.resize(size);
            for (int i = 0; i < size; i++) {
                staticData.getBuffer().put(i, (byte) in.readBits(8));
            }
        }
        List instructions = prg.getInstructions();
        while (in.hasRemaining()) {
            Instruction c = new Instruction();
            int data = in.peek16();
            // A leading 0 bit gives a 4-bit opcode of 0-7; a leading 1 gives a 6-bit code offset
            // by 24, so 0x8000 gives 32 - 24 = 8.
            if ((data & 0x8000) == 0) {
                c.opcode = data >> 12;
                in.skipBits(4);
            } else {
                c.opcode = (data >> 10) - 24;
                in.skipBits(6);
            }
            // Only opcodes marked in BYTE_MODE carry a byte-mode bit; all others stay in 32-bit
            // mode.
            if (BYTE_MODE.charAt(c.opcode) == '1') {
                c.byteMode = in.readBits(1) != 0;
            }
            int operands = OPERANDS.charAt(c.opcode) - '0';
            if (operands > 0) {
                c.op1 = readOperand(in, c.byteMode);
            }
            if (operands == 2) {
                c.op2 = readOperand(in, c.byteMode);
            } else if (operands == 1 && !c.op1.register && !c.op1.memory && isJump(c.opcode)) {
                // small jump targets are relative to this instruction
                int distance = c.op1.value;
                // Values of 256 and up become absolute targets once 256 is subtracted; smaller
                // values are relative to this instruction's own index, so 20 at index 5 becomes 20
                // - 8 + 5 = 17.
                if (distance >= 256) {
                    distance -= 256;
                } else {
                    if (distance >= 136) {
                        distance -= 264;
                    } else if (distance >= 16) {
                        distance -= 8;
                    } else if (distance >= 8) {
                        distance -= 16;
                    }
                    distance += instructions.size();
                }
                c.op1.value = distance;
            }
            instructions.add(c);
        }
        return prg;
    }

    private static boolean isJump(int opcode) {
        return opcode == JZ || opcode == JNZ || opcode == JMP || (opcode >= JS && opcode <= JAE)
                || opcode == CALL;
    }

    /**
     * Prefix 1: a register in the next three bits. Prefix 00: an immediate, eight bits in byte
     * mode. Prefix 01: memory, addressed by register alone (010), register plus number (0110) or
     * number alone (0111).
     */
    private static Operand readOperand(VmBitInputStream in, boolean byteMode) {
        Operand op = new Operand();
        int data = in.peek16();
        if ((data & 0x8000) != 0) {
            op.register = true;
            op.index = (data >> 12) & 7;
            in.skipBits(4);
        } else if ((data & 0xc000) == 0) {
            in.skipBits(2);
            op.value = byteMode ? in.readBits(8) : readNumber(in);
        } else {
            op.memory = true;
            if ((data & 0x2000) == 0) {
                op.index = (data >> 10) & 7;
                in.skipBits(6);
            } else {
                if ((data & 0x1000) == 0) {
                    op.index = (data >> 9) & 7;
                    in.skipBits(7);
                } else {
                    in.skipBits(4);
                }
                op.value = readNumber(in);
            }
        }
        return op;
    }

    /**
     * Copies the buffer's remaining bytes into VM memory at pos; the buffer's position is kept.
     */
    public void setMemory(int pos, ByteBuffer data) {
        // Bytes past MEMORY_SIZE are dropped, and a pos at or beyond it copies nothing.
        int length = Math.min(data.remaining(), MEMORY_SIZE - pos);
        if (length > 0) {
            data.duplicate().get(memory, pos, length);
        }
    }

    /**
     * Runs the program on the block in memory; the filtered block is left in prg's data and the
     * program's global data is updated from memory.
     */
    public void execute(VMPreparedProgram prg) throws InvalidVmProgramException {
        // Only r[0] to r[6] come from the program; r[7], the stack pointer, starts at the top of
        // memory.
        System.arraycopy(prg.getRegisters(), 0, r, 0, 7);
        r[7] = MEMORY_SIZE;
        flags = 0;
        ProgramData global = prg.getGlobalData();
        // Global data comes first and static data follows it, both cut to fit the 8 KiB area; for
        // example, 100 global bytes put static data at 0x3C064.
        int globalSize = Math.min(global.getSize(), GLOBAL_SIZE);
        System.arraycopy(global.getBuffer().array(), 0, memory, GLOBAL_ADDRESS, globalSize);
        int staticSize = Math.min(prg.getStaticData().getSize(), GLOBAL_SIZE - globalSize);
        System.arraycopy(prg.getStaticData().getBuffer().array(), 0, memory,
                GLOBAL_ADDRESS + globalSize, staticSize);

        List code = prg.getFilters();
        if (code.size() == 1 && code.get(0) instanceof StandardFilter) {
            runStandardFilter((StandardFilter) code.get(0));
        } else {
            run(code);
        }

        // The output block's position is read from global offset 0x20 and its size from 0x1c; a
        // block that would reach the end of memory is made empty.
        int blockPos = getInt(GLOBAL_ADDRESS + 0x20) & MEMORY_MASK;
        int blockSize = getInt(GLOBAL_ADDRESS + 0x1c) & MEMORY_MASK;
        if (blockPos + blockSize >= MEMORY_SIZE) {
            blockPos = 0;
            blockSize = 0;
        }
        // wrap shares the memory array, so this view of the data changes with the next execute.
        prg.setData(ByteBuffer.wrap(memory, blockPos, blockSize));

        // The new global size is read unsigned from offset 0x30 and capped so that it, plus the
        // fixed 64 bytes, fits in the area.
        int newGlobalSize = (int) Math.min(getInt(GLOBAL_ADDRESS + 0x30) & 0xffffffffL,
                GLOBAL_SIZE - FIXED_GLOBAL_SIZE);
        // A size of zero leaves the global data empty; otherwise the fixed part and the new bytes
        // are copied back.
        global.reset();
        if (newGlobalSize > 0) {
            global.resize(newGlobalSize + FIXED_GLOBAL_SIZE);
            System.arraycopy(memory, GLOBAL_ADDRESS, global.getBuffer().array(), 0,
                    newGlobalSize + FIXED_GLOBAL_SIZE);
        }
    }

    private void run(List code) throws InvalidVmProgramException {
        int ip = 0;
        // The loop ends when ip leaves the list, which is how a program ends by running off its
        // last instruction or jumping past the end.
        for (int steps = 0; ip >= 0 && ip < code.size(); steps++) {
            if (steps >= MAX_STEPS) {
                throw new InvalidVmProgramException("VM program runs too long");
            }
            Instruction c = (Instruction) code.get(ip);
            boolean b = c.byteMode;
            int v1, v2, result;
            // ip already points past this instruction before the switch, so CALL pushes the index
            // to return to.
            ip++;
            switch (c.opcode) {
            case MOV:
                set(c.op1, b, get(c.op2, b));
                break;
            case CMP:
                v1 = get(c.op1, b);
                // Carry here means a borrow: the masked difference is above the first value
                // unsigned; for example, 1 - 2 gives 0xFFFFFFFF, which is above 1.
                result = mask(v1 - get(c.op2, b), b);
                flags = result == 0 ? FLAG_Z : (Integer.compareUnsigned(result, v1) > 0 ? FLAG_C : 0) | sign(result, b);
                break;
            case ADD:
            case ADC:
                v1 = get(c.op1, b);
                // An ADD wrap shows as a result below v1; with a carry in, an equal result also
                // means a wrap; for example, 5 + 0xFFFFFFFF + 1 = 5.
                int carry = c.opcode == ADC ? flags & FLAG_C : 0;
                result = mask(v1 + get(c.op2, b) + carry, b);
                int cmp = Integer.compareUnsigned(result, v1);
                flags = (cmp < 0 || cmp == 0 && carry != 0 ? FLAG_C : 0) | zeroOrSign(result, b);
                set(c.op1, b, result);
                break;
            case SUB:
            case SBB:
                v1 = get(c.op1, b);
                // For SUB and SBB the borrow test is mirrored: the result is above v1, or equal to
                // it with a borrow in.
                int borrow = c.opcode == SBB ? flags & FLAG_C : 0;
                result = mask(v1 - get(c.op2, b) - borrow, b);
                cmp = Integer.compareUnsigned(result, v1);
                flags = (cmp > 0 || cmp == 0 && borrow != 0 ? FLAG_C : 0) | zeroOrSign(result, b);
                set(c.op1, b, result);
                break;
            case INC:
            case DEC:
                // INC and DEC clear the carry, because flags become only zero or sign.
                result = mask(get(c.op1, b) + (c.opcode == INC ? 1 : -1), b);
                set(c.op1, b, result);
                flags = zeroOrSign(result, b);
                break;
            case XOR:
            case AND:
            case OR:
            case TEST:
                v1 = get(c.op1, b);
                v2 = get(c.op2, b);
                result = c.opcode == XOR ? v1 ^ v2 : c.opcode == OR ? v1 | v2 : v1 & v2;
                flags = zeroOrSign(result, b);
                if (c.opcode != TEST) {
                    set(c.op1, b, result);
                }
                break;
            case JMP:
            case JZ:
            case JNZ:
            case JS:
            case JNS:
            case JB:
            case JBE:
            case JA:
            case JAE:
                if (jumps(c.opcode)) {
                    // Jump targets are read as 32-bit values and used as instruction indexes; JMP
                    // always jumps, since jumps returns true for it.
                    ip = get(c.op1, false);
                }
                break;
            case PUSH:
                push(get(c.op1, false));
                break;
            case POP:
                set(c.op1, false, pop());
                break;
            case CALL:
                push(ip);
                ip = get(c.op1, false);
                break;
            case RET:
                // RET with the stack pointer at or above MEMORY_SIZE, compared unsigned, ends the
                // program.
                if (Integer.compareUnsigned(r[7], MEMORY_SIZE) >= 0) {
                    return;
                }
                ip = pop();
                break;
            case NOT:
                set(c.op1, b, ~get(c.op1, b));
                break;
            case SHL:
            case SHR:
            case SAR:
                v1 = get(c.op1, b);
                v2 = get(c.op2, b);
                int lastOut;
                if (c.opcode == SHL) {
                    result = v1 << v2;
                    // The carry is the last bit shifted out, found by shifting one place fewer.
                    lastOut = (v1 << (v2 - 1)) < 0 ? FLAG_C : 0;
                } else if (c.opcode == SHR) {
                    result = v1 >>> v2;
                    lastOut = (v1 >>> (v2 - 1)) & FLAG_C;
                } else {
                    result = v1 >> v2;
                    lastOut = (v1 >> (v2 - 1)) & FLAG_C;
                }
                result = mask(result, b);
                flags = zeroOrSign(result, b) | lastOut;
                set(c.op1, b, result);
                break;
            case NEG:
                result = mask(-get(c.op1, b), b);
                // NEG sets the carry for any nonzero result.
                flags = result == 0 ? FLAG_Z : FLAG_C | sign(result, b);
                set(c.op1, b, result);
                break;
            case PUSHA:
                // PUSHA stores r[0] at sp - 4 down to r[7] at sp - 32, including the old stack
                // pointer; POPA reads them back in reverse, so r[7] returns to its value from
                // before PUSHA.
                for (int i = 0, sp = r[7] - 4; i < 8; i++, sp -= 4) {
                    putInt(sp & MEMORY_MASK, r[i]);
                }
                r[7] -= 32;
                break;
            case POPA:
                for (int i = 0, sp = r[7]; i < 8; i++, sp += 4) {
                    r[7 - i] = getInt(sp & MEMORY_MASK);
                }
                break;
            case PUSHF:
                push(flags);
                break;
            case POPF:
                flags = pop();
                break;
            case MOVZX:
                set(c.op1, false, get(c.op2, true));
                break;
            case MOVSX:
                set(c.op1, false, (byte) get(c.op2, true));
                break;
            case XCHG:
                v1 = get(c.op1, b);
                set(c.op1, b, get(c.op2, b));
                set(c.op2, b, v1);
                break;
            case MUL:
                set(c.op1, b, mask(get(c.op1, b) * get(c.op2, b), b));
                break;
            case DIV:
                v2 = get(c.op2, b);
                // Division by zero leaves the operand unchanged.
                if (v2 != 0) {
                    set(c.op1, b, Integer.divideUnsigned(get(c.op1, b), v2));
                }
                break;
            default:
                // PRINT does nothing
                break;
            }
        }
    }

    /**
     * The conditions follow unsigned comparisons: B is carry set, and A is neither carry nor zero.
     */
    private boolean jumps(int opcode) {
        switch (opcode) {
        case JZ:
            return (flags & FLAG_Z) != 0;
        case JNZ:
            return (flags & FLAG_Z) == 0;
        case JS:
            return (flags & FLAG_S) != 0;
        case JNS:
            return (flags & FLAG_S) == 0;
        case JB:
            return (flags & FLAG_C) != 0;
        case JBE:
            return (flags & (FLAG_C | FLAG_Z)) != 0;
        case JA:
            return (flags & (FLAG_C | FLAG_Z)) == 0;
        case JAE:
            return (flags & FLAG_C) == 0;
        default:
            return true;
        }
    }

    private static int mask(int value, boolean byteMode) {
        return byteMode ? value & 0xff : value;
    }

    /**
     * In byte mode, bit 7 is the sign.
     */
    private static int sign(int value, boolean byteMode) {
        return (byteMode ? (value & 0x80) != 0 : value < 0) ? FLAG_S : 0;
    }

    private static int zeroOrSign(int value, boolean byteMode) {
        return value == 0 ? FLAG_Z : sign(value, byteMode);
    }

    private void push(int value) {
        r[7] -= 4;
        putInt(r[7] & MEMORY_MASK, value);
    }

    private int pop() {
        int value = getInt(r[7] & MEMORY_MASK);
        r[7] += 4;
        return value;
    }

    /**
     * A register base plus offset, wrapped into memory; for example, a register value of 0x3FFFE
     * plus 4 gives 2.
     */
    private int address(Operand op) {
        return ((op.index < 0 ? 0 : r[op.index]) + op.value) & MEMORY_MASK;
    }

    /**
     * An immediate ignores byte mode and returns the value as parsed; writing to one in set does
     * nothing.
     */
    private int get(Operand op, boolean byteMode) {
        if (op.register) {
            return mask(r[op.index], byteMode);
        } else if (op.memory) {
            return byteMode ? memory[address(op)] & 0xff : getInt(address(op));
        }
        return op.value;
    }

    private void set(Operand op, boolean byteMode, int value) {
        if (op.register) {
            r[op.index] = mask(value, byteMode);
        } else if (op.memory) {
            if (byteMode) {
                memory[address(op)] = (byte) value;
            } else {
                putInt(address(op), value);
            }
        }
    }

    /**
     * Little-endian; only the top byte keeps its sign, and that sign becomes the sign of the int.
     */
    private int getInt(int pos) {
        return memory[pos] & 0xff | (memory[pos + 1] & 0xff) << 8 | (memory[pos + 2] & 0xff) << 16
                | memory[pos + 3] << 24;
    }

    private void putInt(int pos, int value) {
        memory[pos] = (byte) value;
        memory[pos + 1] = (byte) (value >>> 8);
        memory[pos + 2] = (byte) (value >>> 16);
        memory[pos + 3] = (byte) (value >>> 24);
    }

    private void runStandardFilter(StandardFilter filter) {
        // The block starts at address 0, its size comes from r[4], and E8, E8E9 and ITANIUM take
        // its file position from r[6].
        int dataSize = r[4];
        switch (filter) {
        case E8:
        case E8E9: {
            // Blocks under 4 bytes, or blocks reaching the global area, are left as they are.
            if (dataSize >= GLOBAL_ADDRESS || dataSize < 4) {
                return;
            }
            final int fileSize = 0x1000000;
            // E8 matches only the byte 0xE8; E8E9 masks off the low bit, so 0xE9 matches too.
            int cmpMask = filter == StandardFilter.E8 ? 0xff : 0xfe;
            for (int pos = 0; pos < dataSize - 4;) {
                if (((memory[pos++] & 0xff) & cmpMask) == 0xe8) {
                    // The four bytes after a matching byte are an address, and offset is their
                    // position in the file; the address is rewritten as below and the four bytes
                    // are then skipped.
                    int offset = pos + r[6];
                    int addr = getInt(pos);
                    if (addr < 0) {
                        if (addr + offset >= 0) {
                            putInt(pos, addr + fileSize);
                        }
                    } else if (addr - fileSize < 0) {
                        putInt(pos, addr - offset);
                    }
                    pos += 4;
                }
            }
            break;
        }
        case ITANIUM: {
            if (dataSize >= GLOBAL_ADDRESS || dataSize < 21) {
                return;
            }
            // Bundles are 16 bytes long; the first byte's low five bits minus 0x10 index masks,
            // and values below 0x10 skip the bundle; fileOffset counts bundles starting from r[6]
            // / 16.
            final int[] masks = {4, 4, 6, 6, 0, 0, 7, 7, 4, 4, 0, 0, 4, 4, 0, 0};
            int fileOffset = r[6] >>> 4;
            for (int pos = 0; pos < dataSize - 21; pos += 16, fileOffset++) {
                int type = (memory[pos] & 0x1f) - 0x10;
                if (type < 0) {
                    continue;
                }
                for (int slot = 0; slot < 3; slot++) {
                    if ((masks[type] & (1 << slot)) != 0) {
                        // Each of the three 41-bit slots starts after 5 bits; when the four bits
                        // at slot + 37 equal 5, fileOffset is subtracted from the 20 bits at slot
                        // + 13.
                        int bitPos = slot * 41 + 5;
                        if (getBits(pos, bitPos + 37, 4) == 5) {
                            int offset = getBits(pos, bitPos + 13, 20);
                            setBits(pos, (offset - fileOffset) & 0xfffff, bitPos + 13, 20);
                        }
                    }
                }
            }
            break;
        }
        case DELTA: {
            // The output position goes to global offset 0x20 before any check, so even a block
            // that is not processed reports its output at dataSize.
            putInt(GLOBAL_ADDRESS + 0x20, dataSize);
            // Keeping dataSize below half the global address keeps both input and output, each
            // dataSize long, below the global area.
            if (dataSize >= GLOBAL_ADDRESS / 2 || dataSize < 0) {
                return;
            }
            int channels = r[0];
            // Input is read channel after channel, while output is interleaved: byte n of channel
            // c goes to dataSize + c + n * channels and equals the previous output minus the input
            // byte.
            for (int channel = 0, src = 0; channel < channels; channel++) {
                byte prev = 0;
                for (int dest = dataSize + channel; dest < 2 * dataSize; dest += channels) {
                    memory[dest] = prev -= memory[src++];
                }
            }
            break;
        }
        case RGB: {
            putInt(GLOBAL_ADDRESS + 0x20, dataSize);
            // r[1] gives posR, which must be 0-2; width is r[0] minus 3.
            int width = r[0] - 3;
            int posR = r[1];
            if (dataSize >= GLOBAL_ADDRESS / 2 || dataSize < 0 || width < 0 || posR < 0 || posR > 2) {
                return;
            }
            int src = 0;
            for (int channel = 0; channel < 3; channel++) {
                int prev = 0;
                for (int i = channel; i < dataSize; i += 3) {
                    int predicted = prev;
                    int upperPos = i - width;
                    if (upperPos >= 3) {
                        int upper = memory[dataSize + upperPos] & 0xff;
                        int upperLeft = memory[dataSize + upperPos - 3] & 0xff;
                        predicted = prev + upper - upperLeft;
                        int pa = Math.abs(predicted - prev);
                        int pb = Math.abs(predicted - upper);
                        int pc = Math.abs(predicted - upperLeft);
                        // Picks whichever of left, upper and upper-left is closest to left + upper
                        // - upperLeft, preferring left, then upper, on ties; for example, left 10,
                        // upper 20 and upper-left 15 give 15 with distances 5, 5 and 0, so
                        // upper-left is chosen.
                        predicted = pa <= pb && pa <= pc ? prev : pb <= pc ? upper : upperLeft;
                    }
                    prev = (predicted - memory[src++]) & 0xff;
                    memory[dataSize + i] = (byte) prev;
                }
            }
            // Starting at posR, every third byte and the byte two after it get the middle byte
            // added back.
            for (int i = posR; i < dataSize - 2; i += 3) {
                byte g = memory[dataSize + i + 1];
                memory[dataSize + i] += g;
                memory[dataSize + i + 2] += g;
            }
            break;
        }
        case AUDIO: {
            putInt(GLOBAL_ADDRESS + 0x20, dataSize);
            if (dataSize >= GLOBAL_ADDRESS / 2 || dataSize < 0) {
                return;
            }
            int channels = r[0];
            for (int channel = 0, src = 0; channel < channels; channel++) {
                // Works like Rar20InputStream.decodeAudio, but with three history terms, no
                // cross-channel term, and state that starts at zero for each channel on every
                // call.
                int prev = 0, prevDelta = 0, d1 = 0, d2 = 0, d3, k1 = 0, k2 = 0, k3 = 0;
                int[] dif = new int[7];
                for (int i = channel, count = 0; i < dataSize; i += channels, count++) {
                    d3 = d2;
                    d2 = prevDelta - d1;
                    d1 = prevDelta;
                    int predicted = ((8 * prev + k1 * d1 + k2 * d2 + k3 * d3) >> 3) & 0xff;
                    int cur = memory[src++] & 0xff;
                    predicted = (predicted - cur) & 0xff;
                    memory[dataSize + i] = (byte) predicted;
                    prevDelta = (byte) (predicted - prev);
                    prev = predicted;
                    int d = ((byte) cur) << 3;
                    dif[0] += Math.abs(d);
                    dif[1] += Math.abs(d - d1);
                    dif[2] += Math.abs(d + d1);
                    dif[3] += Math.abs(d - d2);
                    dif[4] += Math.abs(d + d2);
                    dif[5] += Math.abs(d - d3);
                    dif[6] += Math.abs(d + d3);
                    // count starts at 0, so the weights are first adjusted after the very first
                    // sample and then every 32 samples.
                    if ((count & 0x1f) == 0) {
                        int min = dif[0], minIndex = 0;
                        dif[0] = 0;
                        for (int j = 1; j < dif.length; j++) {
                            if (dif[j] < min) {
                                min = dif[j];
                                minIndex = j;
                            }
                            dif[j] = 0;
                        }
                        switch (minIndex) {
                        case 1: if (k1 >= -16) k1--; break;
                        case 2: if (k1 < 16) k1++; break;
                        case 3: if (k2 >= -16) k2--; break;
                        case 4: if (k2 < 16) k2++; break;
                        case 5: if (k3 >= -16) k3--; break;
                        case 6: if (k3 < 16) k3++; break;
                        default: break;
                        }
                    }
                }
            }
            break;
        }
        }
    }

    /**
     * Reads a 32-bit word at the byte holding bitPos and shifts off the bits below it, so a field
     * must fit within those 32 bits, as 20 bits at a shift of up to 7 do.
     */
    private int getBits(int pos, int bitPos, int bitCount) {
        return (getInt(pos + bitPos / 8) >>> (bitPos & 7)) & (0xffffffff >>> (32 - bitCount));
    }

    /**
     * Clears the field and ORs in the value over four bytes; after each byte the mask shifts right
     * with ones filled in from the top, so bytes past the field keep their contents.
     */
    private void setBits(int pos, int value, int bitPos, int bitCount) {
        int at = pos + bitPos / 8;
        int shift = bitPos & 7;
        int andMask = ~((0xffffffff >>> (32 - bitCount)) << shift);
        value <<= shift;
        for (int i = 0; i < 4; i++) {
            memory[at + i] = (byte) (memory[at + i] & andMask | value);
            andMask = (andMask >>> 8) | 0xff000000;
            value >>>= 8;
        }
    }
}
