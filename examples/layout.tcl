// Example layout script: two blocks, two lamps, a horn, two signals and one cab.
Controls:
group Lamps (Lamp1, Lamp2) = ()
Lamp1, Lamp2 *
Horn ~
totalcount 3
Sensors:
Block1, Block2
Det[2] #
Signals: Sig1, Sig2
SmartCabs: Cab1
Constants:
Limit = 40
Mask = 3 : 2 : 4
Teal = $rgb_808000
Variables:
Count, Pos, Ptr, Total
Loco
struct (len, spd) = (TrainA, TrainB)
QtuConfigs: "examples/example.cnf"
QKeys: Go, Halt
Actions:
trace 4
when Block1 = true, Count < Limit do
  Lamp1 = true, Count = +
  Cab1 = 30 (forward, momentum_3)
  wait 1.5, Horn = pulse 0.5
  Sig1 = Red
when Block2 = true or Det[2] = true do Lamp2 = false, Cab1.speed = 0
while Count > 0 do
  if Count >= Limit then
    Count = Limit
  elseif Count = 1 then
    Count = 0
  else
    Count = 1 -
  endif
  wait 2
when Go = 0 do Ptr = &TrainA, Ptr.spd = 5, Pos += 2, Pos =max 10, Total = Pos
when Halt = 0 do $session = 0:00, Sig2 = Red
when $left_mouse = (3, 1, 1) do $colourblock (3, 1, 1) = Teal, $draw message (1, 1, 1) = "Trains waiting: @Count"
when $right_mouse = (1-4, 2, 1) do $erase message (1, 1, 1), $switch (4, 2, 1) = 1
when $left_mouse = (6, 2, 1) do Loco = $draw image (6, 2, 1) = "examples/loco.png"
when $left_mouse = (7, 2, 1) do $move image Loco -> (7, 2, 1)
when $right_mouse = (5-8, 2, 1) do $erase image Loco
always do Pos = $random 10, Total *= 2, Total /= 2
