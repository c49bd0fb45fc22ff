package h1

interface g_2
