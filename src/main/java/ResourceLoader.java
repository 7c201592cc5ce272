/**
 * Parses one binary blob of big-endian 16-bit values into rects, frames and sequences in a single
 * pass from the constructor. The rect section is a count followed by four shorts per rect; each
 * frame is a part count, a body box, an attack box and then four shorts per part; each sequence is
 * a count followed by that many values, widened to int. readPos only moves forward, 2 bytes per
 * read, so the sections must come in this order and each instance parses one blob. The bytes 0x00
 * 0x02 read as 2, and 0xFF 0xFE as -2, which is sign-extended when stored as an int index.
 */
public final class ResourceLoader
{
    ShortRect[] rects;
    AnimationFrame[] frames;
    Sequence[] sequences;
    private int readPos;

    public ResourceLoader(byte[] data)
    {
        parse(data);
    }

    private void parse(byte[] data)
    {
        short rectCount = readShort(data);
        this.rects = new ShortRect[rectCount];
        for (int i = 0; i < rectCount; i++)
        {
            this.rects[i] = new ShortRect();
            this.rects[i].left = readShort(data);
            this.rects[i].top = readShort(data);
            this.rects[i].right = readShort(data);
            this.rects[i].bottom = readShort(data);
        }

        short frameCount = readShort(data);
        this.frames = new AnimationFrame[frameCount];
        for (int i = 0; i < frameCount; i++)
        {
            // Each frame's part count comes before its body box and attack box.
            short partCount = readShort(data);
            this.frames[i] = new AnimationFrame();
            this.frames[i].bodyBox.left = readShort(data);
            this.frames[i].bodyBox.top = readShort(data);
            this.frames[i].bodyBox.right = readShort(data);
            this.frames[i].bodyBox.bottom = readShort(data);
            this.frames[i].attackBox.left = readShort(data);
            this.frames[i].attackBox.top = readShort(data);
            this.frames[i].attackBox.right = readShort(data);
            this.frames[i].attackBox.bottom = readShort(data);
            this.frames[i].parts = new short[partCount][];
            for (int j = 0; j < partCount; j++)
            {
                this.frames[i].parts[j] = new short[4];
                this.frames[i].parts[j][0] = readShort(data);
                this.frames[i].parts[j][1] = readShort(data);
                this.frames[i].parts[j][2] = readShort(data);
                this.frames[i].parts[j][3] = readShort(data);
            }
        }

        short seqCount = readShort(data);
        this.sequences = new Sequence[seqCount];
        for (int i = 0; i < seqCount; i++)
        {
            this.sequences[i] = new Sequence();
            // Each sequence has a short count followed by that many short values.
            this.sequences[i].indices = new int[readShort(data)];
            for (int j = 0; j < this.sequences[i].indices.length; j++)
            {
                this.sequences[i].indices[j] = readShort(data);
            }
        }
    }

    private short readShort(byte[] data)
    {
        int high = data[this.readPos] & 0xFF;
        int low = data[this.readPos + 1] & 0xFF;
        this.readPos += 2;
        return (short) ((high << 8) | low);
    }
}
