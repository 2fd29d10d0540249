/*
 * Builds a fixed 256-entry integer lookup table inside the nlLut base type and reports a constant
 * 6 from getExpOut. All the work happens in the constructor, which fills nlu_table one slot at a
 * time after the superclass constructor has run. The class adds no other state, so every instance
 * holds the same table and returns the same getExpOut value.
 */
package services.boxdecoding;

import services.lut.nlLut;

public class ExpLUT extends nlLut{

	/**
	 * Overrides the nlLut method with a constant, so every ExpLUT reports 6 no matter what the
	 * table holds.
	 */
	@Override
	public int getExpOut() {
		return 6;
	}
	
	/**
	 * Takes no arguments and has no branches, so each construction produces the same table.
	 */
	public ExpLUT() {
		super();
		// The array is allocated after super() returns, so anything the nlLut constructor left in
		// nlu_table is replaced here. With exactly 256 slots, reading any index outside 0..255
		// throws ArrayIndexOutOfBoundsException.
		nlu_table = new int[256];
		
		// Entries never decrease from index 0 to 255. At this low end neighbouring indices often
		// share a value (indices 1 to 3 all hold 0xa), so lookups here don't tell every input
		// apart.
		nlu_table[0] = 0x9;
		nlu_table[1] = 0xa;
		nlu_table[2] = 0xa;
		nlu_table[3] = 0xa;
		nlu_table[4] = 0xb;
		nlu_table[5] = 0xb;
		nlu_table[6] = 0xb;
		nlu_table[7] = 0xc;
		nlu_table[8] = 0xc;
		nlu_table[9] = 0xc;
		nlu_table[10] = 0xd;
		nlu_table[11] = 0xd;
		nlu_table[12] = 0xe;
		nlu_table[13] = 0xe;
		nlu_table[14] = 0xf;
		nlu_table[15] = 0xf;
		nlu_table[16] = 0xf;
		nlu_table[17] = 0x10;
		nlu_table[18] = 0x10;
		nlu_table[19] = 0x11;
		nlu_table[20] = 0x12;
		nlu_table[21] = 0x12;
		nlu_table[22] = 0x13;
		nlu_table[23] = 0x13;
		nlu_table[24] = 0x14;
		nlu_table[25] = 0x14;
		nlu_table[26] = 0x15;
		nlu_table[27] = 0x16;
		nlu_table[28] = 0x16;
		nlu_table[29] = 0x17;
		nlu_table[30] = 0x18;
		nlu_table[31] = 0x19;
		nlu_table[32] = 0x19;
		nlu_table[33] = 0x1a;
		nlu_table[34] = 0x1b;
		nlu_table[35] = 0x1c;
		nlu_table[36] = 0x1d;
		nlu_table[37] = 0x1e;
		nlu_table[38] = 0x1f;
		nlu_table[39] = 0x20;
		nlu_table[40] = 0x21;
		nlu_table[41] = 0x22;
		nlu_table[42] = 0x23;
		nlu_table[43] = 0x24;
		nlu_table[44] = 0x25;
		nlu_table[45] = 0x26;
		nlu_table[46] = 0x27;
		nlu_table[47] = 0x29;
		nlu_table[48] = 0x2a;
		nlu_table[49] = 0x2b;
		nlu_table[50] = 0x2d;
		nlu_table[51] = 0x2e;
		nlu_table[52] = 0x30;
		nlu_table[53] = 0x31;
		nlu_table[54] = 0x33;
		nlu_table[55] = 0x34;
		nlu_table[56] = 0x36;
		nlu_table[57] = 0x38;
		nlu_table[58] = 0x39;
		nlu_table[59] = 0x3b;
		nlu_table[60] = 0x3d;
		nlu_table[61] = 0x3f;
		nlu_table[62] = 0x41;
		nlu_table[63] = 0x43;
		nlu_table[64] = 0x45;
		nlu_table[65] = 0x47;
		nlu_table[66] = 0x4a;
		nlu_table[67] = 0x4c;
		nlu_table[68] = 0x4f;
		nlu_table[69] = 0x51;
		nlu_table[70] = 0x54;
		nlu_table[71] = 0x56;
		nlu_table[72] = 0x59;
		nlu_table[73] = 0x5c;
		nlu_table[74] = 0x5f;
		nlu_table[75] = 0x62;
		nlu_table[76] = 0x65;
		nlu_table[77] = 0x68;
		nlu_table[78] = 0x6b;
		nlu_table[79] = 0x6f;
		nlu_table[80] = 0x72;
		nlu_table[81] = 0x76;
		nlu_table[82] = 0x7a;
		nlu_table[83] = 0x7d;
		nlu_table[84] = 0x81;
		nlu_table[85] = 0x86;
		nlu_table[86] = 0x8a;
		nlu_table[87] = 0x8e;
		nlu_table[88] = 0x93;
		nlu_table[89] = 0x97;
		nlu_table[90] = 0x9c;
		nlu_table[91] = 0xa1;
		nlu_table[92] = 0xa6;
		nlu_table[93] = 0xab;
		nlu_table[94] = 0xb1;
		nlu_table[95] = 0xb7;
		nlu_table[96] = 0xbc;
		nlu_table[97] = 0xc2;
		nlu_table[98] = 0xc9;
		nlu_table[99] = 0xcf;
		nlu_table[100] = 0xd5;
		nlu_table[101] = 0xdc;
		nlu_table[102] = 0xe3;
		nlu_table[103] = 0xea;
		nlu_table[104] = 0xf2;
		nlu_table[105] = 0xfa;
		nlu_table[106] = 0x101;
		nlu_table[107] = 0x10a;
		nlu_table[108] = 0x112;
		nlu_table[109] = 0x11b;
		nlu_table[110] = 0x124;
		nlu_table[111] = 0x12d;
		nlu_table[112] = 0x137;
		nlu_table[113] = 0x140;
		nlu_table[114] = 0x14b;
		nlu_table[115] = 0x155;
		nlu_table[116] = 0x160;
		nlu_table[117] = 0x16b;
		nlu_table[118] = 0x177;
		nlu_table[119] = 0x182;
		nlu_table[120] = 0x18f;
		nlu_table[121] = 0x19b;
		nlu_table[122] = 0x1a8;
		nlu_table[123] = 0x1b6;
		nlu_table[124] = 0x1c4;
		nlu_table[125] = 0x1d2;
		nlu_table[126] = 0x1e1;
		nlu_table[127] = 0x1f0;
		// Index 128, the midpoint of the table, holds 0x200.
		nlu_table[128] = 0x200;
		nlu_table[129] = 0x210;
		nlu_table[130] = 0x221;
		nlu_table[131] = 0x232;
		nlu_table[132] = 0x244;
		nlu_table[133] = 0x257;
		nlu_table[134] = 0x26a;
		nlu_table[135] = 0x27d;
		nlu_table[136] = 0x291;
		nlu_table[137] = 0x2a6;
		nlu_table[138] = 0x2bc;
		nlu_table[139] = 0x2d2;
		nlu_table[140] = 0x2e9;
		nlu_table[141] = 0x301;
		nlu_table[142] = 0x319;
		nlu_table[143] = 0x332;
		nlu_table[144] = 0x34c;
		nlu_table[145] = 0x367;
		nlu_table[146] = 0x383;
		nlu_table[147] = 0x39f;
		nlu_table[148] = 0x3bd;
		nlu_table[149] = 0x3db;
		nlu_table[150] = 0x3fa;
		nlu_table[151] = 0x41b;
		nlu_table[152] = 0x43c;
		nlu_table[153] = 0x45e;
		nlu_table[154] = 0x482;
		nlu_table[155] = 0x4a6;
		nlu_table[156] = 0x4cc;
		nlu_table[157] = 0x4f3;
		nlu_table[158] = 0x51b;
		nlu_table[159] = 0x545;
		nlu_table[160] = 0x570;
		nlu_table[161] = 0x59c;
		nlu_table[162] = 0x5ca;
		nlu_table[163] = 0x5f9;
		nlu_table[164] = 0x629;
		nlu_table[165] = 0x65b;
		nlu_table[166] = 0x68f;
		nlu_table[167] = 0x6c4;
		nlu_table[168] = 0x6fb;
		nlu_table[169] = 0x734;
		nlu_table[170] = 0x76e;
		nlu_table[171] = 0x7ab;
		nlu_table[172] = 0x7e9;
		nlu_table[173] = 0x829;
		nlu_table[174] = 0x86c;
		nlu_table[175] = 0x8b0;
		nlu_table[176] = 0x8f7;
		nlu_table[177] = 0x93f;
		nlu_table[178] = 0x98b;
		nlu_table[179] = 0x9d8;
		nlu_table[180] = 0xa28;
		nlu_table[181] = 0xa7b;
		nlu_table[182] = 0xad0;
		nlu_table[183] = 0xb28;
		nlu_table[184] = 0xb82;
		nlu_table[185] = 0xbe0;
		nlu_table[186] = 0xc40;
		nlu_table[187] = 0xca4;
		nlu_table[188] = 0xd0b;
		nlu_table[189] = 0xd75;
		nlu_table[190] = 0xde2;
		nlu_table[191] = 0xe53;
		nlu_table[192] = 0xec7;
		nlu_table[193] = 0xf3f;
		nlu_table[194] = 0xfbb;
		nlu_table[195] = 0x103b;
		nlu_table[196] = 0x10bf;
		nlu_table[197] = 0x1147;
		nlu_table[198] = 0x11d3;
		nlu_table[199] = 0x1264;
		nlu_table[200] = 0x12fa;
		nlu_table[201] = 0x1394;
		nlu_table[202] = 0x1433;
		nlu_table[203] = 0x14d7;
		nlu_table[204] = 0x1581;
		nlu_table[205] = 0x162f;
		nlu_table[206] = 0x16e4;
		nlu_table[207] = 0x179e;
		nlu_table[208] = 0x185d;
		nlu_table[209] = 0x1923;
		nlu_table[210] = 0x19f0;
		nlu_table[211] = 0x1ac2;
		nlu_table[212] = 0x1b9c;
		nlu_table[213] = 0x1c7c;
		nlu_table[214] = 0x1d64;
		nlu_table[215] = 0x1e53;
		nlu_table[216] = 0x1f49;
		nlu_table[217] = 0x2047;
		nlu_table[218] = 0x214e;
		nlu_table[219] = 0x225c;
		nlu_table[220] = 0x2373;
		nlu_table[221] = 0x2494;
		nlu_table[222] = 0x25bd;
		nlu_table[223] = 0x26ef;
		nlu_table[224] = 0x282c;
		nlu_table[225] = 0x2972;
		nlu_table[226] = 0x2ac3;
		nlu_table[227] = 0x2c1f;
		nlu_table[228] = 0x2d85;
		nlu_table[229] = 0x2ef7;
		nlu_table[230] = 0x3075;
		nlu_table[231] = 0x31fe;
		nlu_table[232] = 0x3395;
		nlu_table[233] = 0x3538;
		nlu_table[234] = 0x36e8;
		nlu_table[235] = 0x38a6;
		nlu_table[236] = 0x3a73;
		nlu_table[237] = 0x3c4e;
		nlu_table[238] = 0x3e38;
		nlu_table[239] = 0x4031;
		nlu_table[240] = 0x423b;
		nlu_table[241] = 0x4455;
		nlu_table[242] = 0x4681;
		nlu_table[243] = 0x48be;
		nlu_table[244] = 0x4b0d;
		nlu_table[245] = 0x4d6f;
		nlu_table[246] = 0x4fe4;
		nlu_table[247] = 0x526d;
		nlu_table[248] = 0x550b;
		nlu_table[249] = 0x57be;
		nlu_table[250] = 0x5a87;
		nlu_table[251] = 0x5d67;
		nlu_table[252] = 0x605e;
		nlu_table[253] = 0x636d;
		nlu_table[254] = 0x6695;
		// The last entry, 0x69d6, is the largest. Its step from index 254 is 0x341, against steps
		// of 0 or 1 at the start, so the gaps widen toward the top.
		nlu_table[255] = 0x69d6; 
		
	}
}
