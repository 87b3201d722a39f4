/*
 * Builds the byte frame for a download command numbered 1 to 3: a 0x02 lead byte, a two-byte
 * length, the command byte and its parameters, then a two-byte CRC over the command and
 * parameters. getCommandBytes returns null when the frame cannot be built.
 */
package pelvatia.kdc.sdk;

class KDCDownloadCommand extends KDCCommand {
    private int command;
    private byte[] param;

    /**
     * Leaves param null, so getCommandBytes returns null for commands built this way.
     */
    KDCDownloadCommand(int command) {
        this.command = command;
        param = null;
    }

    KDCDownloadCommand(int command, byte[] param) {
        this.command = command;
        this.param = param;
    }

    @Override
    byte[] getCommandBytes() {
        if (!checkCondition()) return null;

        final int DLE_FIELD_SIZE = 1;
        final int SIZE_FIELD_SIZE = 2;
        final int COMMAND_FIELD_SIZE = 1;
        final int PARAMETER_FIELD_SIZE = param.length;
        final int CRC_FIELD_SIZE = 2;
        final byte[] DLE = new byte[] {0x02};

        final byte[] CMD_PACKET = new byte[DLE_FIELD_SIZE + SIZE_FIELD_SIZE + COMMAND_FIELD_SIZE + PARAMETER_FIELD_SIZE + CRC_FIELD_SIZE];

        // Command byte followed by parameters; also the CRC input
        final byte[] cmdTemp = new byte[CMD_PACKET.length - DLE_FIELD_SIZE - SIZE_FIELD_SIZE - CRC_FIELD_SIZE];
        int counter = 0;
        cmdTemp[counter] = (byte)command; counter += 1;
        System.arraycopy(param, 0, cmdTemp, counter, param.length); counter += param.length;

        counter = 0;
        System.arraycopy(DLE, 0, CMD_PACKET, counter, DLE_FIELD_SIZE);
        counter += DLE_FIELD_SIZE;
        // The length counts the command byte plus the parameters, so a 3-byte param gives 4 here
        // and a 9-byte frame of 1+2+1+3+2 bytes.
        byte[] sizeTemp = KDCConverter.To2ByteArray((short) (param.length + 1));
        System.arraycopy(sizeTemp, 0, CMD_PACKET, counter, SIZE_FIELD_SIZE);
        counter += SIZE_FIELD_SIZE;
        System.arraycopy(cmdTemp, 0, CMD_PACKET, counter, cmdTemp.length);
        counter += cmdTemp.length;
        // The CRC input is cmdTemp alone, so the lead byte and the length field are not covered by
        // it.
        byte[] crc = KDCConverter.To2ByteArray(KDCUtils.CalculateCRC16ForDownload(cmdTemp, cmdTemp.length));
        System.arraycopy(crc, 0, CMD_PACKET, counter, crc.length);

        return CMD_PACKET;
    }

    private boolean checkCondition() {
        if (param == null) return false;
        return command >= 1 && command <= 3;
    }
}
