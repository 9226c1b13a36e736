// Stand-in for the IAB Open Measurement SDK service script (OM SDK 1.5.2). The real script is not
// shipped with this project; this file only lets the players and banners load and inject it.
