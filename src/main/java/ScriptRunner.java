public class ScriptRunner {
    
    public static ScriptRunner current;

    public boolean active;

    public static byte[] code;

    public static int codeSize;

    public int posX;

    public int posY;

    public int speed;

    public int delay;

    public byte animState;

    public byte flipState;

    public int spriteId;

    public byte direction;

    public int pc;

    public int loopStart;

    public int waitTicks;

    public int loopCounter;

    public int loopLimit;

    public int loopCount;

    public int frameIndex;

    public byte hitFlags;

    public int flags;
    
    public static final void loadScript()
    {
        code      = GameMain.loadBytes("act");

        codeSize  = (code[0] & 0xFF) | (code[1] << 8);
    }
    
    public boolean step()
    {
    	if (waitTicks == 0)
        {
            boolean condition      = true;

            do
            {
               switch (code[pc++])
               {                 
               case 0x00:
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
            	   waitTicks = code[pc++];

                   if (loopCounter == -1) {
                       loopCounter = code[pc];
                   } else {
                       loopCounter--;
                   }

                   if (loopCounter != 0)
                   {
                       pc = loopStart;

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
            	   flipState = code[pc++];
            	   break;
            	   
               case 0x0E:
            	   speed = ((code[pc] << 16) | ((code[pc+1] & 0xFF) << 8) | (code[pc+2] & 0xFF));
            	   pc += 3;
                   break;
                   
               case 0x0F:
            	   delay = ((code[pc] << 16) | ((code[pc+1] & 0xFF) << 8) | (code[pc+2] & 0xFF));
                   pc += 3;
                   break;
                   
               case 0x10:
            	   animState = code[pc++];
            	   break;
            	   
               case 0x11:
               {
                   current = this;

                   if (spriteId != 0)
                   {
                       int newSpriteId = (spriteId + 8);
                       
                       Sprite newSprite = GameMain.spawnFromPool(GameMain.enemies, newSpriteId, posX, posY);

                       if (newSprite != null)
                       {
                           newSprite.hitCount = flipState;

                           GameMain.enemiesSpawned++;

                           frameIndex--;

                           if (frameIndex == 0) {
                               newSprite.hitCount = hitFlags;
                           }

                           newSprite.action    = direction;

                           newSprite.flags |= flags;
                       }
                   }

                   flipState = 0;
               }
            	   break;
            	   
               case 0x12:
               {
                   current = this;

                   int newSpriteId = (9 + GameMain.worldIndex);

                   Sprite newSprite = GameMain.spawnFromPool(GameMain.enemies, newSpriteId, posX, posY);

                   if (newSprite != null)
                   {
                       newSprite.hitCount = flipState;

                       frameIndex--;

                       if (frameIndex == 0) {
                           newSprite.hitCount = hitFlags;
                       }

                       newSprite.action    = direction;

                       newSprite.flags |= flags;
                   }

                   flipState = 0;
               }
               break;
               
               case 0x13:
            	   direction = code[pc++];
            	   break;
            	   
               case 0x14:
                   waitTicks = loopLimit;

                   if (loopCounter == -1) {
                       loopCounter = loopCount - 1;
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

               if (condition == true)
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

    public void spawn(int startXTile, int startYTile, int scriptIndex, int frameId,
                             int loopCnt, int loopLim, int frameIdx, int hitCnt)
    {
        active      = true;

        posX        = startXTile;

        posY        = startYTile;

        spriteId    = frameId;

        flags        = 0;

        loopCounter = -1;

        if (scriptIndex > ScriptRunner.codeSize)
        {
            active = false;

            return;
        }

        // script offsets follow the 2-byte count, one 16-bit little-endian entry per script
        int off = (2 + (scriptIndex << 1));

        pc = (code[off] & 0xFF) | ((code[off + 1] & 0xFF) << 8);

        waitTicks = 0;
        
        flipState = 0;

        speed     = 0;

        delay     = 0;

        animState = 4;

        direction     = 0;

        loopLimit = loopLim;
        
        loopCount = loopCnt;

        frameIndex = frameIdx;

        hitFlags      = (byte) hitCnt;
    }
}
