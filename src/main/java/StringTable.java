/* The game's strings, by index. */
public class StringTable {

	/**
	 * GameCore reads these entries by position, so each must stay at its index. Strings 0 to 4
	 * label the main menu, 5 to 8 the game menu, and 9 plus an action value labels the action
	 * menu. Strings 28 and 29 name the two maps, and 30 plus the map index is its briefing. String
	 * 93 plus a player's colour minus one is that player's name. In 26 and 27, formatString puts
	 * the player's name in place of %U. Other entries serve as notices: 14 for too little gold, 15
	 * for no save, 16 and 23 for saving, and 13 as the help text. Inserting or removing an entry
	 * shifts every index after it.
	 */
	public String[] table = {
		"New game", // 0
		"Load game", // 1
		"Options", // 2
		"Help", // 3
		"Exit", // 4
		"End turn", // 5
		"Map", // 6
		"Save", // 7
		"Main menu", // 8
		"Attack", // 9
		"Occupy", // 10
		"Raise", // 11
		"Wait", // 12
		"Move the cursor with %KM. %K5 selects one of your units, shows its range and moves it; then it attacks, occupies a building, raises the dead or waits. Select one of your free castles to buy units. %K7 shows the unit under the cursor, %K9 the map and %K0 the game menu. The right soft key goes back. Villages and castles bring gold each turn. Destroy the enemy's units and take its castles to win.", // 13
		"Not enough gold!", // 14
		"No saved game.", // 15
		"Game saved.", // 16
		"%U %U %U %U", // 17
		"the joystick", // 18
		"Standard keys", // 19
		"%U or fire", // 20
		"Paused. Press * to continue.", // 21
		"Alternative keys", // 22
		"Not enough room to save.", // 23
		"Back", // 24
		"Select", // 25
		"%U's turn", // 26
		"%U has won the battle!", // 27
		"Green Valley", // 28
		"River Crossing", // 29
		"Enemies have crossed into our valley. Gather the army, hold the villages and drive them back!", // 30
		"The river is all that stands between us and the red king. Cross it and take his castle!", // 31
		"", // 32
		"", // 33
		"", // 34
		"", // 35
		"", // 36
		"", // 37
		"", // 38
		"", // 39
		"", // 40
		"", // 41
		"", // 42
		"", // 43
		"", // 44
		"", // 45
		"", // 46
		"", // 47
		"", // 48
		"", // 49
		"", // 50
		"", // 51
		"", // 52
		"", // 53
		"", // 54
		"", // 55
		"", // 56
		"", // 57
		"Loading...", // 58
		"", // 59
		"", // 60
		"", // 61
		"", // 62
		"", // 63
		"", // 64
		"", // 65
		"", // 66
		"", // 67
		"", // 68
		"", // 69
		"", // 70
		"", // 71
		"", // 72
		"", // 73
		"", // 74
		"", // 75
		"", // 76
		"", // 77
		"", // 78
		"", // 79
		"", // 80
		"", // 81
		"", // 82
		"", // 83
		"", // 84
		"", // 85
		"", // 86
		"", // 87
		"", // 88
		"", // 89
		"", // 90
		"", // 91
		"", // 92
		"Galen of Blue", // 93
		"Varan of Red", // 94
		"Eldor of Green", // 95
		"Hask of Yellow", // 96
		"Exp", // 97
		"", // 98
		"", // 99
		"", // 100
		"", // 101
		"", // 102
		"", // 103
		"", // 104
		"", // 105
		"", // 106
		"", // 107
		"", // 108
		"", // 109
		"", // 110
		"", // 111
		"", // 112
		"", // 113
		"", // 114
		"", // 115
		"", // 116
		"", // 117
		"", // 118
		"", // 119
		"", // 120
		"", // 121
		"", // 122
		"", // 123
		"", // 124
		"", // 125
		"", // 126
		"", // 127
		"", // 128
		"", // 129
		"", // 130
		"", // 131
		"", // 132
		"", // 133
		"", // 134
		"", // 135
		"", // 136
		"", // 137
		"", // 138
		"Recruit", // 139
		"Soldier", // 140
		"Veteran", // 141
		"Champion", // 142
		"Archer", // 143
		"Bowman", // 144
		"Marksman", // 145
		"Sharpshooter", // 146
		"Lizard", // 147
		"Swamp Lizard", // 148
		"Lizard Warrior", // 149
		"Lizard Lord", // 150
		"Apprentice", // 151
		"Wizard", // 152
		"Sorcerer", // 153
		"Archmage", // 154
		"Wisp", // 155
		"Light Wisp", // 156
		"Bright Wisp", // 157
		"Holy Wisp", // 158
		"Spider", // 159
		"Dire Spider", // 160
		"Venom Spider", // 161
		"Spider Queen", // 162
		"Golem", // 163
		"Stone Golem", // 164
		"Iron Golem", // 165
		"Titan", // 166
		"Catapult", // 167
		"Heavy Catapult", // 168
		"Siege Engine", // 169
		"Trebuchet", // 170
		"Wyvern", // 171
		"Drake", // 172
		"Dragon", // 173
		"Elder Dragon", // 174
		"King", // 175
		"King", // 176
		"King", // 177
		"King", // 178
		"Skeleton", // 179
		"Bone Warrior", // 180
		"Death Knight", // 181
		"Lich", // 182
		"Tombstone", // 183
		"Tombstone", // 184
		"Tombstone", // 185
		"Tombstone" // 186
	};
}
