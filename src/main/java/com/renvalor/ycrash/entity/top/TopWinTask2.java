package com.renvalor.ycrash.entity.top;

/**
 * A process row of the newer Windows top format (Name, ID, user, CPU, memory).
 */
public class TopWinTask2 extends TopTask {
}
