/**
 * Interprets byte-coded spawn scripts from the "act" resource, whose header is a two-byte
 * little-endian script count followed by 16-bit start offsets. loadScript must run first, since
 * code and codeSize are static and shared by every runner. spawn points one runner at a script
 * with its position, enemy kind, repeat and drop parameters. step is called once per tick: it
 * counts down a pending wait, or else executes opcodes until one waits or the script ends,
 * spawning enemies into GameMain.enemies.
 */
public class ScriptRunner {
    
    /**
     * Set to the runner executing a spawn opcode just before it calls GameMain.spawnFromPool.
     */
    public static ScriptRunner current;

    public boolean active;

    public static byte[] code;

    public static int codeSize;

    /**
     * Fixed point with the integer part in the high 16 bits, since opcodes shift their byte
     * operands left by 16.
     */
    public int posX;

    public int posY;

    public int velX;

    public int velY;

    public byte frame;

    public byte drop;

    public int kind;

    public byte action;

    public int pc;

    /**
     * Offset of the opcode after the last 0x09; both loop opcodes jump back here.
     */
    public int loopStart;

    public int waitTicks;

    /**
     * -1 marks a loop not yet entered, so the next loop opcode loads its count.
     */
    public int loopCounter;

    public int repeatGap;

    public int repeatCount;

    /**
     * Counts successful spawns down; the spawn that makes it exactly zero gets lastDrop. Starting
     * at 0 it goes negative, so lastDrop is not reached.
     */
    public int spawnsToLastDrop;

    public byte lastDrop;

    public int flags;
    
    public static final void loadScript()
    {
        code      = GameMain.loadBytes("act");

        codeSize  = (code[0] & 0xFF) | (code[1] << 8);
    }
    
    /**
     * Returns false once the script ends (0x0C or an unknown opcode), true otherwise. While
     * waitTicks is set a call only decrements it, so a wait of n skips the next n calls.
     */
    public boolean step()
    {
    	if (waitTicks == 0)
        {
            // Stays true to keep executing opcodes this tick; waits clear it.
            boolean condition      = true;

            do
            {
               switch (code[pc++])
               {                 
               case 0x00:
            	   // Skips its single operand byte.
            	   pc++;
            	   break;
               
               case 0x01:
            	   posX = code[pc++] << 16;
            	   break;
            	   
               case 0x02:
            	   posY = code[pc++] << 16;
            	   break;
            	   
               case 0x03:
            	   posX += code[pc++] << 16;
            	   break;
            	   
               case 0x04:
            	   posY += code[pc++] << 16;
            	   break;
            	   
               case 0x09:
            	   loopStart = pc;
                   loopCounter = -1;
            	   break;
            	   
               case 0x0A:
            	   // Operands are a wait and a count; the first pass reads the count without
            	   // consuming it, later passes decrement it. Count 3: counters 3, 2, 1 jump back,
            	   // 0 falls through past the count, so the body runs four times.
            	   waitTicks = code[pc++];

                   if (loopCounter == -1) {
                       loopCounter = code[pc];
                   } else {
                       loopCounter--;
                   }

                   if (loopCounter != 0)
                   {
                       pc = loopStart;

                       // A zero wait repeats within this tick. On exit the wait stays stored, so
                       // following opcodes run now and the next calls are skipped.
                       if (waitTicks != 0)
                       {
                           condition = false;
                       }
                       break;
                   }

                   pc++;
            	   break;
            	   
               case 0x0B:            	   
            	   waitTicks = code[pc++];
            	                     
                   condition      = false;
            	   break;
            	   
               case 0x0C:
            	   return false;
            	   
               case 0x0D:
            	   // Applies to the next spawn only; both spawn opcodes clear it.
            	   drop = code[pc++];
            	   break;
            	   
               case 0x0E:
            	   // Signed integer byte plus two fraction bytes: 01 80 00 gives 0x018000, that is
            	   // 1.5.
            	   velX = ((code[pc] << 16) | ((code[pc+1] & 0xFF) << 8) | (code[pc+2] & 0xFF));
            	   pc += 3;
                   break;
                   
               case 0x0F:
            	   velY = ((code[pc] << 16) | ((code[pc+1] & 0xFF) << 8) | (code[pc+2] & 0xFF));
                   pc += 3;
                   break;
                   
               case 0x10:
            	   frame = code[pc++];
            	   break;
            	   
               case 0x11:
               {
                   current = this;

                   // Kind 0 spawns nothing but still clears drop.
                   if (kind != 0)
                   {
                       int newSpriteId = (kind + 8);
                       
                       Sprite newSprite = GameMain.spawnFromPool(GameMain.enemies, newSpriteId, posX, posY);

                       // Only a non-null sprite counts towards enemiesSpawned and the drop
                       // countdown; with dropAfter 3 the third such sprite gets lastDrop.
                       if (newSprite != null)
                       {
                           newSprite.drop = drop;

                           GameMain.enemiesSpawned++;

                           spawnsToLastDrop--;

                           if (spawnsToLastDrop == 0) {
                               newSprite.drop = lastDrop;
                           }

                           newSprite.action    = action;

                           newSprite.flags |= flags;
                       }
                   }

                   drop = 0;
               }
            	   break;
            	   
               case 0x12:
               {
                   current = this;

                   // Uses the world index instead of kind and does not add to enemiesSpawned.
                   int newSpriteId = (9 + GameMain.worldIndex);

                   Sprite newSprite = GameMain.spawnFromPool(GameMain.enemies, newSpriteId, posX, posY);

                   if (newSprite != null)
                   {
                       newSprite.drop = drop;

                       spawnsToLastDrop--;

                       if (spawnsToLastDrop == 0) {
                           newSprite.drop = lastDrop;
                       }

                       newSprite.action    = action;

                       newSprite.flags |= flags;
                   }

                   drop = 0;
               }
               break;
               
               case 0x13:
            	   action = code[pc++];
            	   break;
            	   
               case 0x14:
                   // Repeats using spawn's parameters: repeatCount 3 gives counters 2 and 1
                   // jumping back and 0 exiting, so three passes; repeatCount 1 or less runs once.
                   waitTicks = repeatGap;

                   if (loopCounter == -1) {
                       loopCounter = repeatCount - 1;
                   } else {
                       loopCounter--;
                   }

                   if (loopCounter > 0)
                   {
                       pc = loopStart;

                       if (waitTicks != 0)
                       {
                           condition      = false;
                       }
                   }
               	break;
               	
               default:
                   
                   return false;
               }

               if (condition)
               {
                   continue;
               }
               break;
            }
            while (true);
        }
    	else
        {
            waitTicks--;
        }

        return true;
    }

    public void spawn(int startX, int startY, int scriptIndex, int spriteKind,
                             int repeats, int gap, int dropAfter, int dropKind)
    {
        active      = true;

        posX        = startX;

        posY        = startY;

        kind    = spriteKind;

        flags        = 0;

        loopCounter = -1;

        // An out-of-range index leaves the runner inactive with only some fields reset.
        if (scriptIndex >= ScriptRunner.codeSize)
        {
            active = false;

            return;
        }

        // script offsets follow the 2-byte count, one 16-bit little-endian entry per script
        int off = (2 + (scriptIndex << 1));

        // An absolute offset into code, where step begins.
        pc = (code[off] & 0xFF) | ((code[off + 1] & 0xFF) << 8);

        waitTicks = 0;
        
        drop = 0;

        velX     = 0;

        velY     = 0;

        frame = 4;

        action     = 0;

        repeatGap = gap;
        
        repeatCount = repeats;

        spawnsToLastDrop = dropAfter;

        lastDrop      = (byte) dropKind;
    }
}
