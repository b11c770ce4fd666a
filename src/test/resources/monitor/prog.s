# Test program: counts in r2 and stores the count to memory
.equ STEP, 1
	.text
	.global _start
_start:
	movia	r4, counter
	movi	r2, 0
loop:
	addi	r2, r2, STEP
	stw	r2, 0(r4)
	call	delay
	br	loop

delay:
	movi	r3, 3
d1:	subi	r3, r3, 1
	bne	r3, r0, d1
	ret

	.data
counter:
	.word	0
