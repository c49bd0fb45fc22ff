package m2

typealias b_2 = kotlinx.coroutines.channels.ClosedSendChannelException
