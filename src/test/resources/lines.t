A：x

B：<1>y
