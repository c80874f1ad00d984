package com.obritra.Adan.beautiful;
